/*
 * Drives the door-state home-screen widget, with all work entering through onReceive. For the
 * scheduled-update alarm it waits 15 seconds and then starts StateCheckerService once per door.
 * For fetch and widget-update actions it copies status, time and door index from the extras,
 * redraws every widget instance, and reports or clears errors through notifications. After a
 * completed fetch it may post a door-open notification and re-arm the alarm via
 * scheduleNextUpdate. onReceive rebuilds the static checkerIntent and updateIntent before the
 * other instance methods use them. Shared preferences hold the enabled flag, the
 * notification-request flag and the last error code.
 */
package brinoro.omegavdoor.widget;

import android.annotation.SuppressLint;
import android.app.AlarmManager;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.support.v4.app.NotificationCompat;
import android.util.Log;
import android.view.View;
import android.widget.RemoteViews;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

@SuppressLint("SimpleDateFormat")
public class WidgetStateProvider extends AppWidgetProvider {

	// static variables shared between instances
	static PendingIntent updateIntent, openAppIntent;
	/**
	 * Starts StateCheckerService. It is the notification action for error code 11, and the delayed
	 * scheduled run adds door extras to it.
	 */
	static Intent checkerIntent;
	static SimpleDateFormat dateFormat;

	/**
	 * Latest fetch status: 0 draws the waiting spinner, 1–2 draw open, 3–4 draw closed, and 10 and
	 * above are service errors.
	 */
	int status;
	/**
	 * Minutes since the state changed; a negative value leaves timeText as it was.
	 */
	int timeMins;
	String timeText;
	/**
	 * Door whose fetch produced the status; reportError uses it to index
	 * StateCheckerService.servers.
	 */
	int doorIndex = 0;
	String action;
	SharedPreferences prefs;
	boolean widgetEnabled;
	boolean updatePending = false;

	/**
	 * Reads the interval as a string preference with default "30". Text that is not all digits,
	 * such as "-5", falls back to 30, and 0 turns automatic updates off. Otherwise it sets a
	 * one-shot RTC alarm, which does not wake the device, for now plus the interval, firing the
	 * SCHEDULED_UPDATE broadcast.
	 */
	public static void scheduleNextUpdate(Context context) {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		String tempUpdateInterval = prefs.getString(context
				.getString(R.string.pref_key_widget_updateInterval), "30");
		int updateInterval;
		if (isNumeric(tempUpdateInterval))
			updateInterval = Integer.valueOf(tempUpdateInterval);
		else
			updateInterval = 30;

		if (updateInterval == 0) {
			Log.i("debug", "Update interval set to 0, automatic updates disabled");
		} else {
			AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
			Calendar updateTime = Calendar.getInstance();
			updateTime.add(Calendar.MINUTE, updateInterval);
			Intent i = new Intent("omegavdoor.SCHEDULED_UPDATE");
			// Request code 0 with FLAG_UPDATE_CURRENT yields the same PendingIntent each time, so
			// a new alarm replaces the pending one instead of adding another.
			updateIntent = PendingIntent.getBroadcast(context, 0, i,
					PendingIntent.FLAG_UPDATE_CURRENT);
			am.set(AlarmManager.RTC, updateTime.getTimeInMillis(), updateIntent);
			Log.i("debug", "Next update scheduled in: " + updateInterval + " minutes");
		}
	}

	/**
	 * Turns a service error code into a notification and stores the code. Code 11 lets the tap
	 * restart the checker service, and code 12 opens wireless settings. Example: code 12 with door
	 * index 7 and three servers becomes -1, so the internal-error text is shown and -1 is stored.
	 */
	private void reportError(Context context, int result, int providedIndex) {
		// an unknown door index falls through to the internal error message
		if (providedIndex < 0 || providedIndex >= StateCheckerService.servers.length)
			result = -1;
		Log.e("debug", "Error returned from service, code: " + status + ", door index: "
				+ providedIndex);
		String message = "";
		int actionIntent = 0;

		// Codes 10, 11, 13 and 14 index servers[providedIndex], so the index check above has to run
		// before the switch.
		switch (result) {
		case 10:
			message = context.getString(R.string.error_stream_unsupported) + " ("
					+ StateCheckerService.servers[providedIndex].name + ")";
			break;
		case 11:
			message = context.getString(R.string.error_connection_failed) + " ("
					+ StateCheckerService.servers[providedIndex].name + ")";
			actionIntent = 2;
			break;
		case 12:
			message = context.getString(R.string.error_connection_unavailable);
			actionIntent = 5;
			break;
		case 13:
			message = context.getString(R.string.error_stream_retrieve) + " ("
					+ StateCheckerService.servers[providedIndex].name + ")";
			break;
		case 14:
			message = context.getString(R.string.error_api_response) + " ("
					+ StateCheckerService.servers[providedIndex].name + ")";
			break;
		default:
			message = "Internal error, please notify developer...";
		}

		// The fixed "error" tag means a new error replaces the previous error notification, and a
		// later success can cancel it.
		showNotification(context, message, actionIntent, "error");

		// set preference value
		prefs.edit().putInt(context.getString(R.string.pref_key_errorTripped), result).apply();
	}

	/**
	 * Builds the wide layout for one widget id from status, timeMins and timeText and pushes it.
	 * It relies on onReceive having already set prefs, updateIntent and openAppIntent.
	 */
	private void updateWidget(Context c, AppWidgetManager w, int wid) {

		// read user preferences
		boolean launchApplication = prefs.getBoolean(c
				.getString(R.string.pref_key_widget_launchApp), false); // true = open app

		Log.d("debug", "Value of open-on-click preference: " + launchApplication);

		RemoteViews view = new RemoteViews(c.getPackageName(), R.layout.doorwidget_wide);

		// register click event
		if (launchApplication) {
			view.setOnClickPendingIntent(R.id.widget_layout, openAppIntent);
		} else {
			// Without the launch option, a tap starts StateCheckerService through the updateIntent
			// that onReceive points at the service.
			view.setOnClickPendingIntent(R.id.widget_layout, updateIntent);
		}

		dateFormat = new SimpleDateFormat("dd.MM.yy HH:mm");

		// insert time in text
		if (timeMins >= 0) {
			Calendar timeObj = Calendar.getInstance();
			timeObj.add(Calendar.MINUTE, -timeMins);
			// Subtracting timeMins from now gives the change time, so 90 minutes at 14:30 shows
			// 13:00. The leading newline puts it under the label, and the no-break space keeps
			// date and time together.
			timeText = "\n" + dateFormat.format(timeObj.getTime()).replace(' ', '\u00A0');
			Log.i("debug", "Calendar object time: " + timeText + "\ntimeMins: " + timeMins);
		}

		// based on different status messages, draw correct image and text
		if (status == 1 || status == 2) {
			view.setInt(R.id.widget_layout, "setBackgroundResource", R.drawable.background_open);
			view.setTextViewText(R.id.widget_text_state, c.getString(R.string.widget_open_time)
					+ timeText);
			view.setViewVisibility(R.id.waiting, View.GONE);
			view.setViewVisibility(R.id.logo, View.VISIBLE);
		} else if (status == 3 || status == 4) {
			view.setInt(R.id.widget_layout, "setBackgroundResource",
					R.drawable.background_closed);
			view.setTextViewText(R.id.widget_text_state, c.getString(R.string.widget_close_time)
					+ timeText);
			view.setViewVisibility(R.id.waiting, View.GONE);
			view.setViewVisibility(R.id.logo, View.VISIBLE);
		} else {
			if (status >= 10) { // errormessages from service
				view.setInt(R.id.widget_layout, "setBackgroundResource", R.drawable.background);
				view.setTextViewText(R.id.widget_text_state, c.getString(R.string.widget_default_text));
				view.setViewVisibility(R.id.waiting, View.GONE);
				view.setViewVisibility(R.id.logo, View.VISIBLE);
			} else if (status == 0) { // waiting
				view.setInt(R.id.widget_layout, "setBackgroundResource", R.drawable.background);
				view.setViewVisibility(R.id.logo, View.GONE);
				view.setViewVisibility(R.id.waiting, View.VISIBLE);
			} else { // default
				view.setInt(R.id.widget_layout, "setBackgroundResource", R.drawable.background);
			}
		}

		// Only codes 1–9 stamp the current time as the last update; waiting and error states keep
		// the layout text.
		if (status < 10 && status > 0) { // update 'last updated' text
			view.setTextViewText(R.id.widget_text_updated,
					c.getString(R.string.widget_last_update) + "\n"
							+ dateFormat.format(new Date()).replace(' ', '\u00A0'));
		}

		Log.d("debug", "Time to update the widget!");
		w.updateAppWidget(wid, view); // update widget
	}

	/**
	 * actionIntent chooses the tap action: 1 opens StateChecker, 2 restarts the checker service, 5
	 * opens wireless settings, and any other value gives an empty intent. The tag with fixed id 0
	 * identifies the notification, so "error" and "notify" stay separate and each replaces its own
	 * predecessor.
	 */
	private void showNotification(Context c, String message, int actionIntent, String tag) {
		Intent notificationIntent;

		switch (actionIntent) {
		case 1:
			notificationIntent = new Intent(c, StateChecker.class); // open program
			break;
		case 2:
			notificationIntent = checkerIntent; // update state
			break;
		case 5:
			notificationIntent = new Intent(android.provider.Settings.ACTION_WIRELESS_SETTINGS); // open wireless settings
			break;
		default:
			notificationIntent = new Intent();
			break;
		}

		// the update action starts the checker service; the others open an activity
		PendingIntent contentIntent = actionIntent == 2
				? PendingIntent.getService(c, 0, notificationIntent, 0)
				: PendingIntent.getActivity(c, 0, notificationIntent, 0);
		NotificationCompat.Builder nBuilder = new NotificationCompat.Builder(c);

		nBuilder.setSmallIcon(R.drawable.ic_stat_notify_logo)
		.setLargeIcon(BitmapFactory.decodeResource(c.getResources(), R.drawable.ic_launcher))
				.setContentTitle(c.getText(R.string.app_name)).setContentText(message)
				.setContentIntent(contentIntent).setTicker(message)
				.setAutoCancel(true).setDefaults(NotificationCompat.DEFAULT_LIGHTS);

		// setDefaults replaces the earlier defaults, so lights are OR-ed back in when door-open
		// notifications add sound.
		if ("notify".equals(tag))
			nBuilder.setDefaults(NotificationCompat.DEFAULT_SOUND | NotificationCompat.DEFAULT_LIGHTS);

		NotificationManager nManager = (NotificationManager) c
				.getSystemService(Context.NOTIFICATION_SERVICE);
		nManager.notify(tag, 0, nBuilder.build());

	}

	/**
	 * Matches the tag and id 0 that showNotification uses.
	 */
	private void cancelNotification(String tag, Context c) {
		NotificationManager notificationManager = (NotificationManager) c
				.getSystemService(Context.NOTIFICATION_SERVICE);
		notificationManager.cancel(tag, 0);
	}

	/**
	 * Passes only one or more ASCII digits, so signs, spaces and decimals fail.
	 */
	private static boolean isNumeric(String str) {
		return str.matches("[0-9]+");
	}

	private boolean hasErrorTripped(Context c) {
		return prefs.contains(c.getString(R.string.pref_key_errorTripped));
	}

	private boolean isNotificationRequested(Context c) {
		return prefs.getBoolean(c.getString(R.string.pref_key_requestedNotification), false);
	}

	/**
	 * Rebuilds the same SCHEDULED_UPDATE PendingIntent that scheduleNextUpdate uses, because
	 * cancel matches alarms by intent. The alarm is kept while a door notification is still
	 * awaited. prefs is loaded because super.onReceive calls this after onReceive has set it.
	 */
	@Override
	public void onDisabled(Context context) {
		Log.d("debug", "WidgetStateProvider.onDisabled() called");
		Intent intent = new Intent("omegavdoor.SCHEDULED_UPDATE");
		updateIntent = PendingIntent.getBroadcast(context, 0, intent,
				PendingIntent.FLAG_UPDATE_CURRENT);

		// keep the alarm while a door notification is still requested
		if (!isNotificationRequested(context)) {
			AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
			am.cancel(updateIntent);
		}

		// set preference
		prefs.edit().putBoolean("widget_enabled", false).apply();
	}

	/**
	 * Marks the widget enabled and starts a fetch at once; checkerIntent was built earlier in the
	 * same onReceive.
	 */
	@Override
	public void onEnabled(Context context) {
		Log.i("debug", "WigetStateProvider.onEnabled() called");
		prefs.edit().putBoolean("widget_enabled", true).apply();
		context.startService(checkerIntent);
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		action = intent.getAction();
		Log.d("debug", "WidgetStateProvider received intent with action: " + action);

		// Rebuilt on every broadcast so the static intents exist even after a process restart.
		checkerIntent = new Intent(context, StateCheckerService.class);
		updateIntent = PendingIntent.getService(context, 0, checkerIntent, 0);

		if (!"omegavdoor.SCHEDULED_UPDATE".equalsIgnoreCase(action))
			prefs = PreferenceManager.getDefaultSharedPreferences(context);

		if ("omegavdoor.SCHEDULED_UPDATE".equalsIgnoreCase(action)) {
			Log.d("debug", "Alarm received, waiting 15000 ms before checking state");
			// The checks start 15 seconds later, without holding the broadcast thread; from API 11
			// the broadcast stays open until then.
			final PendingResult pendingResult = Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB
					? goAsync() : null;
			// Each door gets its own startService call carrying door_selected i. The is_scheduled
			// extra marks these runs so their errors are not reported.
			new Handler().postDelayed(new Runnable() {
				@Override
				public void run() {
					Log.d("debug", "Checking state on all...");
					checkerIntent.putExtra("is_scheduled", true);
					for(int i = 0; i < StateCheckerService.servers.length; i++) {
						checkerIntent.putExtra("door_selected", i);
						context.startService(checkerIntent);
					}
					if (pendingResult != null)
						pendingResult.finish();
				}
			}, 15000); // 15 seconds
		} else {
			// status of state message
			if ("omegavdoor.FETCH_COMPLETE".equalsIgnoreCase(action)
					|| "omegavdoor.FETCH_INITIATED".equalsIgnoreCase(action)
					|| "android.appwidget.action.APPWIDGET_UPDATE".equalsIgnoreCase(action)) {

				// Each extra is read only when present, so an update without extras keeps the
				// current field values.
				if (intent.hasExtra("status"))
					status = intent.getIntExtra("status", 0);
				if (intent.hasExtra("time"))
					timeMins = intent.getIntExtra("time", -1);
				if (intent.hasExtra("door_selected"))
					doorIndex = intent.getIntExtra("door_selected", 0);
				// onEnabled and onDisabled write this flag; while it is false, no widget is
				// redrawn and errors are neither reported nor cleared.
				widgetEnabled = prefs.getBoolean("widget_enabled", false);

				if (widgetEnabled) {
					openAppIntent = PendingIntent.getActivity(context, 0, new Intent(context,
							StateChecker.class), 0); // setup intent for 'launching' the app
					
					// find all instances of this widget and update it
					ComponentName compName = new ComponentName(context, WidgetStateProvider.class);
					AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
					int[] appWidgetIds = appWidgetManager.getAppWidgetIds(compName);
					Log.w("debug", "Value of N (number of active widgets): " + appWidgetIds.length);

					for (int appWidgetId : appWidgetIds) {
						Log.w("debug", "AppwidgetID: " + appWidgetId);
						updateWidget(context, appWidgetManager, appWidgetId);
					}
					
					// A state code of 1–9 after a stored error removes the error notification and
					// the stored code.
					if ((status > 0 && status < 10) && hasErrorTripped(context)) {
						// should negate/reset tripped error
						cancelNotification("error", context);
						prefs.edit()
								.remove(context.getString(R.string.pref_key_errorTripped)).apply();
					} else if (status >= 10) {
						// errors are only reported for updates not started by the alarm
						if (!intent.getBooleanExtra("is_scheduled", false))
							reportError(context, status, doorIndex);
					}
				}

				if ("omegavdoor.FETCH_COMPLETE".equalsIgnoreCase(action)) {
					// Rescheduling follows the widget, but a pending door request forces it. For
					// example, status 3 with a request set schedules another check even with no
					// widget, while status 1 posts the notification and clears the request.
					boolean doSchedule = widgetEnabled;
					if (isNotificationRequested(context)) { // NOTIFY TEST (if user requested
															// door open on last update)
						if (status == 1 || status == 2) {
							showNotification(context, context
									.getString(R.string.text_stateOpen)
									+ "! ("
									+ timeText
									+ ")", 1, "notify");
							prefs.edit().putBoolean(context.getString(R.string.pref_key_requestedNotification),false).apply();
						} else {
							Log.i("debug", "User requested door notification - scheduling new update...");
							doSchedule = true;
						}
					}
					
					// schedule new (either requested door notification or widget is enabled)
					if(doSchedule)
						scheduleNextUpdate(context);
				}
			}
		}
		// super dispatches the standard widget actions to onEnabled, onDisabled and the others
		// after the fields above are set.
		super.onReceive(context, intent);
	}
}
