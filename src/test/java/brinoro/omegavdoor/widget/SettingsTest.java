/*
 * Robolectric tests of the Settings preference screen. Each test builds the activity through its
 * lifecycle, then clicks a preference row or calls openPlayStore. It then checks the dialog shown,
 * the default shared preferences written, or the intent started. JUnit makes a new instance for
 * each test, so every test gets a fresh activity and preference handle.
 */
package brinoro.omegavdoor.widget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

	/**
	 * Default shared preferences of the test application, where the tests seed and read the keys
	 * the screen's preferences store.
	 */
	private final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
	private final Settings settings = Robolectric.buildActivity(Settings.class).setup().get();

	/** Clicks the preference with the key in the settings list, as a person would. */
	private void click(String key) {
		ListView list = settings.getListView();
		for (int i = 0; i < list.getCount(); i++) {
			// Compares by identity, so the row clicked is the one whose adapter item is the exact
			// Preference object that findPreference returns for the key.
			if (list.getItemAtPosition(i) == settings.findPreference(key)) {
				list.performItemClick(null, i, i);
			}
		}
		// Runs the main-looper work the click posted, such as showing a dialog, before the caller
		// asserts.
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void otherAppsShowsThePleaDialogWhoseButtonClosesIt() {
		click("otherApps");

		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(dialog.isShowing());
		assertEquals("Other apps", shadowOf(dialog).getTitle().toString());
		dialog.getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(dialog.isShowing());
	}

	@Test
	public void turningAdsOffCancelsTheDoorNotificationRequest() {
		prefs.edit().putBoolean("requestedNotification", true).apply();

		click("allowAds_main");

		// The default of true means this passes only if the click stored false, not when the key
		// is simply absent.
		assertFalse(prefs.getBoolean("allowAds_main", true));
		assertFalse(prefs.getBoolean("requestedNotification", true));
	}

	@Test
	public void openPlayStoreViewsTheStoreUrl() {
		settings.openPlayStore();

		Intent store = shadowOf(settings).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, store.getAction());
		assertEquals(settings.getString(R.string.url_PlayStore_viemIT), store.getDataString());
	}
}
