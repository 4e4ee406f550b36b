/*
 * Activity that shows whether a door is open. On every start it registers a receiver for
 * "omegavdoor.FETCH_COMPLETE" and launches StateCheckerService. handleFetchResult takes a status
 * code (the service broadcasts one under "status"), shows a toast, sets stateOpen and stateKnown,
 * and calls updateView to redraw the background and refresh the menu. The menu sets or cancels a
 * notification request, which is stored as a boolean preference and mirrored in notificationSet.
 * Ads are requested only when the preference allows them and Google Play services reports success.
 */
package brinoro.omegavdoor.widget;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.drawable.TransitionDrawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;

public class StateChecker extends Activity {
	Resources resources;
	boolean stateOpen = false;
	boolean allowAds = true;
	/**
	 * True after updateView starts an open/close fade, so the next check reverses that fade before
	 * it shows the updating text.
	 */
	boolean transitionActive = false;
	/**
	 * Becomes false after any code of 10 or more, and updateView then shows the failure text.
	 */
	boolean stateKnown = true;
	boolean notificationSet = false;
	TextView stateText;
	MenuItem notifySetItem;
	MenuItem notifyClearItem;
	Button refreshButton;
	ProgressBar progressBar;
	TransitionDrawable stateTransition;
	LinearLayout stateView;

	AdView adView;
	SharedPreferences prefs;
	/**
	 * handleFetchResult reads this to format elapsed time; StateCheckerReceiver sets it from the
	 * result's "time" before each call.
	 */
	int notificationMinutes;
	private StateCheckerReceiver fetchReceiver;

	/**
	 * True only for one or more ASCII digits, so an empty string, a sign or a space fails; a null
	 * str throws NullPointerException.
	 */
	protected static boolean isNumeric(String str) {
		return str.matches("[0-9]+"); // match a number that has 1 or more
										// digits.
	}

	private void showToast(String str) {
		Toast.makeText(this, str, Toast.LENGTH_LONG).show();
	}

	private void startCheck() {
		// Skips a check while one is running; isFetching reflects a static flag the service holds
		// during onHandleIntent.
		if (StateCheckerService.isFetching()) {
			Log.d("debug", "StateChecker.go() called while a previous check was in progress...");
		} else if (isNetworkAvailable()) {
			stateText.setText(R.string.text_stateUpdating);
			progressBar.setVisibility(View.VISIBLE);
			if (transitionActive) {
				stateTransition.reverseTransition(250);
				transitionActive = false;
			}
			startService(new Intent(StateChecker.this, StateCheckerService.class));
		} else {
			showToast(this.getString(R.string.error_connection_unavailable));
		}
	}

	private boolean isNetworkAvailable() {
		ConnectivityManager connMgr = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo networkInfo = connMgr.getActiveNetworkInfo();
		boolean isAvailable = false;
		if (networkInfo != null && networkInfo.isConnected()) {
			isAvailable = true;
		}

		return isAvailable;
	}

	public void requestNotification() {
		// The interval defaults to "30". A non-numeric value skips the zero test and still sets
		// the notification.
		String intervalString = prefs.getString(getString(R.string.pref_key_widget_updateInterval), "30");

		if (isNumeric(intervalString)) {
			int interval = Integer.valueOf(intervalString);
			// A zero interval would never schedule an update, so the request is refused here.
			if (interval == 0) {
				showToast(this.getString(R.string.text_intervalIsZero));
				return;
			}
		}

		prefs.edit().putBoolean(getString(R.string.pref_key_requestedNotification), true).apply();
		notificationSet = true;

		WidgetStateProvider.scheduleNextUpdate(StateChecker.this);
		showToast(this.getString(R.string.text_notification_set));
		// invalidateOptionsMenu exists from API 11; on older versions the menu is prepared each
		// time it opens.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			invalidateOptionsMenu();
		}
	}

	/**
	 * Codes 1–4 are door states and 10–14 are errors. Any other code shows no toast but is still
	 * judged by result < 10 below.
	 */
	protected void handleFetchResult(int result) {
		switch (result) {
		case 1: // open, with the time since it opened
			String str = getString(R.string.text_notificationOpen);
			int h = 0;
			int m = 0;
			int d = 0;
			// Under 60 minutes only minutes are shown. Under 1440 it shows hours plus the
			// remaining minutes, e.g. 135 gives h = 2, m = 135 - 120 = 15.
			if (notificationMinutes < 60) {
				str += resources.getQuantityString(R.plurals.minutes, notificationMinutes, notificationMinutes);
			} else if (notificationMinutes < 1440) {
				h = notificationMinutes / 60;
				str += resources.getQuantityString(R.plurals.hours, h, h);
				m = notificationMinutes - (h * 60);
				if (m > 0) {
					str += getString(R.string.text_notificationAnd);
					str += resources.getQuantityString(R.plurals.minutes, m, m);
				}
			} else {
				// Example: 1530 minutes gives h = 25, d = 1, m = 1530 - 1500 = 30, and then h = 25
				// - 24 = 1, so days, hours and minutes all appear.
				h = notificationMinutes / 60;
				d = h / 24;
				m = notificationMinutes - (h * 60);
				h -= (d * 24);
				str += resources.getQuantityString(R.plurals.days, d, d);
				// Two remaining parts join with a comma and then the and-text; one remaining part
				// follows the and-text; none adds nothing, e.g. exactly 1440 minutes shows days
				// only.
				if (h > 0 && m > 0) {
					str += ",";
					str += resources.getQuantityString(R.plurals.hours, h, h);
					str += getString(R.string.text_notificationAnd);
					str += resources.getQuantityString(R.plurals.minutes, m, m);
				} else if (h > 0) {
					str += getString(R.string.text_notificationAnd);
					str += resources.getQuantityString(R.plurals.hours, h, h);
				} else if (m > 0) {
					str += getString(R.string.text_notificationAnd);
					str += resources.getQuantityString(R.plurals.minutes, m, m);
				}
			}
			showToast(str);
			stateOpen = true;
			break;

		case 2: // opened just now
			showToast(getString(R.string.text_stateOpenNow));
			stateOpen = true;
			break;

		// Same formatting as case 1, with the closed prefix.
		case 3: // closed, with the time since it closed
			str = getString(R.string.text_notificationClosed);
			h = 0;
			m = 0;
			d = 0;
			if (notificationMinutes < 60) {
				str += resources.getQuantityString(R.plurals.minutes, notificationMinutes, notificationMinutes);
			} else if (notificationMinutes < 1440) {
				h = notificationMinutes / 60;
				str += resources.getQuantityString(R.plurals.hours, h, h);
				m = notificationMinutes - (h * 60);
				if (m > 0) {
					str += getString(R.string.text_notificationAnd);
					str += resources.getQuantityString(R.plurals.minutes, m, m);
				}
			} else {
				h = notificationMinutes / 60;
				d = h / 24;
				m = notificationMinutes - (h * 60);
				h = h - (d * 24);
				str += resources.getQuantityString(R.plurals.days, d, d);
				if (h > 0 && m > 0) {
					str += ",";
					str += resources.getQuantityString(R.plurals.hours, h, h);
					str += getString(R.string.text_notificationAnd);
					str += resources.getQuantityString(R.plurals.minutes, m, m);
				} else if (h > 0) {
					str += getString(R.string.text_notificationAnd);
					str += resources.getQuantityString(R.plurals.hours, h, h);
				} else if (m > 0) {
					str += getString(R.string.text_notificationAnd);
					str += resources.getQuantityString(R.plurals.minutes, m, m);
				}
			}
			showToast(str);
			stateOpen = false;
			break;

		case 4: // closed just now
			showToast(this.getString(R.string.text_stateClosedNow));
			stateOpen = false;
			break;

		case 10: // stream charset unsupported
			showToast(this.getString(R.string.error_stream_unsupported));

			break;

		case 11: // connection failed
			showToast(this.getString(R.string.error_connection_failed));

			break;

		case 12: // no network / can't check connection
			showToast(this.getString(R.string.error_connection_unavailable));

			break;

		case 13: // stream retrieve failed / string null
			showToast(this.getString(R.string.error_stream_retrieve));

			break;

		case 14: // API response malformed
			showToast(this.getString(R.string.error_api_response));
			break;
		}

		// On error codes stateOpen keeps its previous value; only stateKnown changes.
		stateKnown = (result < 10);

		updateView();
	}

	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	public void cancelNotification() {
		prefs.edit().putBoolean(getString(R.string.pref_key_requestedNotification), false).apply();
		notificationSet = false;
		showToast(this.getString(R.string.text_notification_unset));

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			invalidateOptionsMenu();
		}
	}

	protected void updateView() {
		progressBar.setVisibility(View.GONE);
		// A known state loads the open or close drawable and starts a 250 ms fade.
		// transitionActive is set so that startCheck can reverse the fade later.
		if (stateKnown) {
			if (stateOpen) {
				stateText.setText(getString(R.string.text_stateOpen));
				stateView.setBackgroundResource(R.drawable.trans_open);
				// getBackground returns the drawable just set; the cast holds only if that
				// resource is a transition drawable.
				stateTransition = (TransitionDrawable) stateView.getBackground();
				stateTransition.startTransition(250);

			} else {
				stateText.setText(getString(R.string.text_stateClosed));
				stateView.setBackgroundResource(R.drawable.trans_close);
				stateTransition = (TransitionDrawable) stateView.getBackground();
				stateTransition.startTransition(250);
			}
			transitionActive = true;
		} else {
			// A failed check uses the plain background with no fade.
			stateText.setText(R.string.text_stateFailed);
			stateView.setBackgroundResource(R.drawable.background);
		}
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			invalidateOptionsMenu();
		}
	}

	/**
	 * The View argument is unused; this only starts a check.
	 */
	public void goCheck(View target) {
		startCheck();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.state_checker);
		resources = getResources();
		stateText = (TextView) findViewById(R.id.tv_doorState);
		refreshButton = (Button) findViewById(R.id.button_refreshState);
		progressBar = (ProgressBar) findViewById(R.id.doorState_progressBar);
		stateView = (LinearLayout) findViewById(R.id.doorStateView);

		prefs = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
		// These preferences are read only here, so a change made in Settings takes effect when the
		// activity is recreated.
		allowAds = prefs.getBoolean(getString(R.string.pref_key_allowAds_main), true);
		notificationSet = prefs.getBoolean(getString(R.string.pref_key_requestedNotification), false);
		adView = (AdView) findViewById(R.id.ad);

		if(allowAds){ // if user allows showing ads
			int result = GooglePlayServicesUtil.isGooglePlayServicesAvailable(this);
			// Any result but success gets the platform's error dialog instead of an ad.
			if(result == ConnectionResult.SUCCESS){
			    // request ad
			    AdRequest adRequest = new AdRequest.Builder().build();
			    adView.loadAd(adRequest);
			}

			else {
			    // if Google Play Services is not available show dialog
			    int requestCode = 123;
			    GooglePlayServicesUtil.getErrorDialog(result, this, requestCode)
			            .show();
			}

		}else{ // if not allowed

			((TextView)findViewById(R.id.ad_title)).setText(R.string.ad_disabled);

		}

	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.menu, menu);
		// The settings item is not handled in onOptionsItemSelected. It falls to super, which
		// returns false, so the system starts this attached intent.
		menu.findItem(R.id.menu_settings).setIntent(new Intent(this, Settings.class));
		notifySetItem = menu.findItem(R.id.menu_notify_set);
		notifyClearItem = menu.findItem(R.id.menu_notify_clear);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case R.id.menu_notify_set:
			requestNotification();
			break;

		case R.id.menu_notify_clear:
			cancelNotification();
			break;

		default:
			return super.onOptionsItemSelected(item);

		}
		return true;
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {

		// Depends on onCreateOptionsMenu having stored both items. Exactly one of set/clear is
		// visible, and set is disabled while the door is open.
		notifyClearItem.setVisible(notificationSet);
		notifySetItem.setVisible(!notificationSet);
		notifySetItem.setEnabled(!stateOpen);
		return true;

	}

	@Override
	public void onStart() {
		super.onStart();
		// The receiver lives from onStart to onStop, so a result broadcast while the activity is
		// stopped is not received. The action matches what StateCheckerService sends when it
		// finishes.
		IntentFilter fetchIntentFilter = new IntentFilter("omegavdoor.FETCH_COMPLETE");
		fetchIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);
		fetchReceiver = new StateCheckerReceiver(this);
		registerReceiver(fetchReceiver, fetchIntentFilter);
		// A fresh check runs every time the activity becomes visible.
		startCheck();
	}

	@Override
	public void onStop() {
		super.onStop();
		unregisterReceiver(fetchReceiver);
	}

}
