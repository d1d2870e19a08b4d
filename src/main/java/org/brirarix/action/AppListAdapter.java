package org.brirarix.action;

import android.app.Dialog;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.widget.ArrayAdapter;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

/**
 * The installed applications; LoadTask fills the list in the background while its dialog shows,
 * and UiUpdateCallback sorts it by label and refreshes the adapter.
 */
public class AppListAdapter extends ArrayAdapter<ApplicationInfo> {
	public static final List<ApplicationInfo> installedApps = new ArrayList<>();
	public final PackageManager packageManager;

	public AppListAdapter(Context context) {
		super(context, android.R.layout.simple_list_item_1, installedApps);
		packageManager = context.getPackageManager();
	}

	public static class LoadTask implements Callable<Object> {
		public final Dialog dialog;
		public final AppListAdapter appList;

		public LoadTask(Dialog dialog, AppListAdapter appList) {
			this.dialog = dialog;
			this.appList = appList;
		}

		@Override
		public Object call() {
			List<ApplicationInfo> apps = appList.packageManager.getInstalledApplications(0);
			installedApps.clear();
			installedApps.addAll(apps);
			return null;
		}
	}
}
