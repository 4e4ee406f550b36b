/*
 * Preference screen loaded from prefs_legacy that attaches a click listener to "otherApps" and a
 * change listener to the ads preference, and offers helpers that show an info dialog and open a
 * store URL.
 */
package brinoro.omegavdoor.widget;

import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;

public class Settings extends PreferenceActivity {

	protected void showPleaDialog() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);

		builder.setIcon(android.R.drawable.ic_dialog_info)
				.setTitle(R.string.title_plea)
				.setMessage(R.string.text_plea)
				.setNeutralButton(android.R.string.ok, new SettingsDialogListener(this))
				.create()
				.show();
	}

	/**
	 * Cancels the pending door notification request.
	 */
	protected void cancelNotificationRequest() {
		PreferenceManager.getDefaultSharedPreferences(this).edit()
				.putBoolean(getString(R.string.pref_key_requestedNotification), false).apply();
	}

	protected void openPlayStore() {
		Intent otherApps = new Intent(Intent.ACTION_VIEW,
				Uri.parse(this.getString(R.string.url_PlayStore_viemIT)));
		startActivity(otherApps);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		addPreferencesFromResource(R.xml.prefs_legacy);

		findPreference("otherApps").setOnPreferenceClickListener(
				new SettingsClickListener(this));
		// The key comes from a string resource; StateChecker reads the same key once in onCreate
		// to decide whether to request ads.
		findPreference(this.getString(R.string.pref_key_allowAds_main))
				.setOnPreferenceChangeListener(new SettingsChangeListener(this));
	}

}
