package app.action.ui;

import android.content.Intent;

/**
 * Gets a result with its result code and data, and names the permissions it needs.
 */
public interface ActionHost {
	void onResult(int resultCode, Intent data);
	String[] getPermissions();
}
