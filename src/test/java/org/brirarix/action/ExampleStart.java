package org.brirarix.action;

import android.content.res.Resources;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The app's start, as README shows it (not a test): Robolectric plays the host, creates the
 * Application from the manifest and takes MainActivity through its lifecycle; this prints each
 * visible view of the main screen with its id name and text.
 */
@RunWith(RobolectricTestRunner.class)
public class ExampleStart {
    @Test
    public void start() throws Exception {
        stubs.SocksProxy.start();
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        org.robolectric.Shadows.shadowOf(android.os.Looper.getMainLooper()).idle();
        print(activity.findViewById(android.R.id.content), activity.getResources());
    }

    private static void print(View view, Resources resources) {
        if (view.getVisibility() != View.VISIBLE) return;
        String text = view instanceof TextView ? " \"" + ((TextView) view).getText() + "\"" : "";
        if (view.getId() != View.NO_ID) System.out.println(resources.getResourceEntryName(view.getId()) + text);
        else if (!text.isEmpty()) System.out.println("(no id)" + text);
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) print(((ViewGroup) view).getChildAt(i), resources);
        }
    }
}
