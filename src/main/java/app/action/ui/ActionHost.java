package app.action.ui;

import android.content.Intent;

/**
 * Gets a result with its request code and data, and names the keys in use.
 */
public interface ActionHost {
	void onResult(int requestCode, Intent data);
	String[] getKeyNames();
}
