package brinoro.omegavdoor.widget;

import android.preference.Preference;

/**
 * Opens the settings dialog when its preference is clicked, and reports the click as handled.
 */
class SettingsClickListener implements Preference.OnPreferenceClickListener {

	final Settings obj;
	
	SettingsClickListener(Settings object) {
		obj = object;
	}
	
	@Override
	public boolean onPreferenceClick(Preference preference) {
		obj.showPleaDialog();
		return true;
	}

}
