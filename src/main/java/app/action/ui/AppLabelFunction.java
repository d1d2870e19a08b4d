/*
 * Maps an ApplicationInfo to its display label, looked up through the package manager of the
 * owning load task's app list, so installed apps can be sorted by label.
 */
package app.action.ui;

import android.content.pm.ApplicationInfo;

import java.util.function.Function;

import org.brirarix.action.AppListAdapter.LoadTask;

public final class AppLabelFunction implements Function {
    public final LoadTask owner;

    public AppLabelFunction(LoadTask owner) {
        super();
        this.owner = owner;
    }

    @Override
    public Object apply(Object app) {
        return ((ApplicationInfo) app).loadLabel(owner.appList.packageManager).toString();
    }
}
