/*
 * Cancels the settings object's notification request when a preference changes to false, and
 * accepts every change.
 */
package brinoro.omegavdoor.widget;

import android.preference.Preference;

class SettingsChangeListener implements Preference.OnPreferenceChangeListener {

	final Settings settings;
	
	SettingsChangeListener(Settings settings) {
		this.settings = settings;
	}

	@Override
	public boolean onPreferenceChange(Preference preference, Object newValue) {
		if (newValue.toString().equals("false")) { // 'user wants to stop notification'
			settings.cancelNotificationRequest();
		}
		// Returning true lets the preference store the new value.
		return true;
	}

}
