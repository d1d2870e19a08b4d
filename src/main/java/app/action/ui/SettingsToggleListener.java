/*
 * One checked-change listener serving two screens, picked by which constructor ran: kind 0 for the
 * action list, kind 1 for settings, with target cast back to that screen's type on each change.
 */
package app.action.ui;

import android.content.Context;
import android.view.View;
import android.widget.CompoundButton;

import org.brirarix.action.ActionListActivity;
import org.brirarix.action.R;
import org.brirarix.action.install.SettingsActivity;

public final class SettingsToggleListener implements CompoundButton.OnCheckedChangeListener {
	public final int kind;
	public final Object target;

	public SettingsToggleListener(ActionListActivity target) {
		kind = 0;
		this.target = target;
	}

	public SettingsToggleListener(SettingsActivity target) {
		kind = 1;
		this.target = target;
	}

	@Override
	public final void onCheckedChanged(CompoundButton v, boolean isChecked) {
		switch (kind) {
			case 0: {
				ActionListActivity activity = (ActionListActivity) target;
				// Saves the switch as SOUND_ENABLED in the ActionListActivity preferences file;
				// apply() writes it without blocking the caller.
				activity.getSharedPreferences("ActionListActivity", Context.MODE_PRIVATE)
						.edit().putBoolean("SOUND_ENABLED", isChecked).apply();
				return;
			}
			// Any kind but 0 lands here, showing four settings views while checked and removing
			// them from layout with GONE while unchecked.
			default: {
				SettingsActivity activity = (SettingsActivity) target;
				activity.findViewById(R.id.want_see_not_overpriced).setVisibility(isChecked ? View.VISIBLE : View.GONE);
				activity.findViewById(R.id.fw_layout).setVisibility(isChecked ? View.VISIBLE : View.GONE);
				activity.findViewById(R.id.res_layout).setVisibility(isChecked ? View.VISIBLE : View.GONE);
				activity.findViewById(R.id.font_layout).setVisibility(isChecked ? View.VISIBLE : View.GONE);
				return;
			}
		}
	}
}
