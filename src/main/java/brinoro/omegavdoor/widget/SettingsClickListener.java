/*
 * Opens the plea dialog through the settings object on each preference click, and reports the
 * click as handled.
 */
package brinoro.omegavdoor.widget;

import android.preference.Preference;

class SettingsClickListener implements Preference.OnPreferenceClickListener {

	final Settings settings;
	
	SettingsClickListener(Settings settings) {
		this.settings = settings;
	}
	
	@Override
	public boolean onPreferenceClick(Preference preference) {
		settings.showPleaDialog();
		return true;
	}

}
