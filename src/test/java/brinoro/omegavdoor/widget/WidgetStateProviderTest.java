/*
 * Robolectric tests of WidgetStateProvider that play the part of both the home screen and
 * StateCheckerService. They bind a widget id and send the widget and check-result broadcasts. Then
 * they read back the widget's views, notifications, alarms, started services and preferences. A
 * result carries status, time, is_scheduled and door_selected extras, and the tests assert which
 * status values redraw the state, raise or clear the error notification, and post the requested
 * door notification. Expected times are formatted on both sides of each broadcast, so a clock
 * minute passing mid-send does not fail a test.
 */
package brinoro.omegavdoor.widget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowNotificationManager;

import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.Calendar;

@RunWith(RobolectricTestRunner.class)
public class WidgetStateProviderTest {

	/**
	 * The single widget id that every test binds and reads views from.
	 */
	private static final int WIDGET = 1;
	private final Application app = RuntimeEnvironment.getApplication();
	private final ComponentName provider = new ComponentName(app, WidgetStateProvider.class);
	private final AppWidgetManager widgets = AppWidgetManager.getInstance(app);
	private final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);
	private final ShadowNotificationManager notifications =
			shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE));
	private final ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));

	/** Sends a broadcast as Android does and delivers it. */
	private void send(Intent intent) {
		app.sendBroadcast(intent);
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** A check's result as the service broadcasts it. */
	private static Intent result(String action, int status, int minutes, boolean scheduled) {
		// door_selected is 0 in every result built here.
		return new Intent(action).putExtra("status", status).putExtra("time", minutes)
				.putExtra("is_scheduled", scheduled).putExtra("door_selected", 0);
	}

	private static Intent complete(int status, int minutes, boolean scheduled) {
		return result("omegavdoor.FETCH_COMPLETE", status, minutes, scheduled);
	}

	/** Places the widget as the home screen does. */
	private void place() {
		// Binding lets getViewFor return this id's views; the ENABLED broadcast is what the
		// provider gets when its first widget is placed.
		shadowOf(widgets).bindAppWidgetId(WIDGET, provider);
		send(new Intent(AppWidgetManager.ACTION_APPWIDGET_ENABLED).setComponent(provider));
	}

	private View widget(int id) {
		return shadowOf(widgets).getViewFor(WIDGET).findViewById(id);
	}

	private String widgetText(int id) {
		return ((TextView) widget(id)).getText().toString();
	}

	/** The widget's time format, minutesAgo before now. */
	private static String at(int minutesAgo) {
		Calendar time = Calendar.getInstance();
		time.add(Calendar.MINUTE, -minutesAgo);
		// The widget's text joins date and time with a non-breaking space, so the expected string
		// uses one too.
		return new SimpleDateFormat("dd.MM.yy HH:mm").format(time.getTime()).replace(' ', '\u00A0');
	}

	/** Sends the result and checks the widget's state text, whichever minute the clock is in. */
	private void assertRedrawn(Intent result, String expectedPrefix, int minutesAgo) {
		// Formats the expected time before and after the send. For example, with minutesAgo 135
		// and the clock going from 12:00:59 to 12:01, before reads 09:45 and after 09:46, and the
		// widget matches one of them.
		String before = at(minutesAgo);
		send(result);
		String text = widgetText(R.id.widget_text_state);
		assertTrue(text, text.equals(expectedPrefix + "\n" + before)
				|| text.equals(expectedPrefix + "\n" + at(minutesAgo)));
	}

	@Test
	public void placingTheWidgetEnablesItAndStartsACheck() {
		place();

		assertTrue(prefs.getBoolean("widget_enabled", false));
		assertEquals(StateCheckerService.class.getName(),
				shadowOf(app).getNextStartedService().getComponent().getClassName());
	}

	@Test
	public void resultsRedrawTheWidget() {
		place();

		// An update with no ids still draws a waiting state: spinner shown, logo hidden.
		send(new Intent(AppWidgetManager.ACTION_APPWIDGET_UPDATE));
		assertEquals(View.VISIBLE, widget(R.id.waiting).getVisibility());
		assertEquals(View.GONE, widget(R.id.logo).getVisibility());

		assertRedrawn(complete(1, 135, true), "Open since", 135);
		assertEquals(View.GONE, widget(R.id.waiting).getVisibility());
		assertEquals(View.VISIBLE, widget(R.id.logo).getVisibility());
		assertTrue(widgetText(R.id.widget_text_updated).startsWith("Last updated\n"));

		// An initiated result brings the waiting view back until the next complete one.
		send(result("omegavdoor.FETCH_INITIATED", 0, 0, true));
		assertEquals(View.VISIBLE, widget(R.id.waiting).getVisibility());

		assertRedrawn(complete(3, 2895, true), "Closed since", 2895);

		// Status 11 leaves no time to show, only the unknown text.
		send(complete(11, 0, true));
		assertEquals("Door state unknown", widgetText(R.id.widget_text_state));
	}

	@Test
	public void errorNotificationUntilTheNextGoodState() throws Exception {
		place();

		// Status 13 from a scheduled check posts no error notification under tag "error", id 0.
		send(complete(13, 0, true));
		assertNull(notifications.getNotification("error", 0));

		// Status 11 from a check that was not scheduled posts the error notification and records
		// its status in errorTripped.
		send(complete(11, 0, false));
		Notification error = notifications.getNotification("error", 0);
		assertEquals("Could not connect to the door (Doorhouse)",
				error.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
		assertEquals(11, prefs.getInt("errorTripped", 0));
		// Clears the services started so far, so the next one is the one started by the
		// notification's content intent.
		shadowOf(app).clearStartedServices();
		error.contentIntent.send();
		assertEquals(StateCheckerService.class.getName(),
				shadowOf(app).getNextStartedService().getComponent().getClassName());

		// A good state from any check removes the notification and the errorTripped key.
		send(complete(3, 200, false));
		assertNull(notifications.getNotification("error", 0));
		assertFalse(prefs.contains("errorTripped"));
	}

	@Test
	public void requestedDoorNotificationWaitsForTheDoorToOpen() {
		prefs.edit().putBoolean("requestedNotification", true).apply();

		// A closed door keeps the request waiting and the update alarm scheduled.
		send(complete(3, 200, true));
		assertNull(notifications.getNotification("notify", 0));
		assertNotNull(alarms.getNextScheduledAlarm());

		// Once the door opens, the notification is posted, the request is cleared and the alarm is
		// cancelled.
		send(complete(1, 135, true));
		Notification open = notifications.getNotification("notify", 0);
		assertEquals("Door State", open.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
		assertFalse(prefs.getBoolean("requestedNotification", true));
		assertNull(alarms.getNextScheduledAlarm());
	}

	@Test
	public void updateAlarmFollowsTheIntervalAndChecksEachDoor() {
		prefs.edit().putString("widget_updateInterval", "0").apply();
		// An interval of "0" schedules nothing.
		WidgetStateProvider.scheduleNextUpdate(app);
		assertNull(alarms.peekNextScheduledAlarm());

		// A value that is not a number still schedules, 30 minutes out; now is taken just before
		// the call, hence the one-minute window.
		prefs.edit().putString("widget_updateInterval", "soon").apply();
		long now = System.currentTimeMillis();
		WidgetStateProvider.scheduleNextUpdate(app);
		ShadowAlarmManager.ScheduledAlarm alarm = alarms.peekNextScheduledAlarm();
		long in = alarm.triggerAtTime - now;
		assertTrue(in >= 30 * 60000 && in < 31 * 60000);

		alarms.fireAlarm(alarm);
		// The fired alarm starts no service at once; the check starts only after the main looper
		// advances 15 seconds.
		shadowOf(Looper.getMainLooper()).idle();
		assertNull(shadowOf(app).getNextStartedService());
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(15));
		Intent check = shadowOf(app).getNextStartedService();
		assertEquals(StateCheckerService.class.getName(), check.getComponent().getClassName());
		assertTrue(check.getBooleanExtra("is_scheduled", false));
		assertEquals(0, check.getIntExtra("door_selected", -1));
	}

	@Test
	public void removingTheWidgetCancelsTheAlarmUnlessANotificationIsRequested() {
		place();
		WidgetStateProvider.scheduleNextUpdate(app);
		prefs.edit().putBoolean("requestedNotification", true).apply();
		// While a notification is requested, removing the widget leaves the alarm scheduled.
		send(new Intent(AppWidgetManager.ACTION_APPWIDGET_DISABLED).setComponent(provider));
		assertNotNull(alarms.peekNextScheduledAlarm());

		prefs.edit().putBoolean("requestedNotification", false).apply();
		send(new Intent(AppWidgetManager.ACTION_APPWIDGET_DISABLED).setComponent(provider));
		assertNull(alarms.peekNextScheduledAlarm());
		assertFalse(prefs.getBoolean("widget_enabled", true));
	}

	@Test
	public void widgetClickOpensTheAppOrStartsACheck() {
		place();
		// Drops the service started by placement, so the next one found is the click's.
		shadowOf(app).clearStartedServices();

		// The update broadcast draws the views with their click target; it is sent again after
		// widget_launchApp changes so the new target is drawn.
		send(new Intent(AppWidgetManager.ACTION_APPWIDGET_UPDATE));
		widget(R.id.widget_layout).performClick();
		assertEquals(StateCheckerService.class.getName(),
				shadowOf(app).getNextStartedService().getComponent().getClassName());

		prefs.edit().putBoolean("widget_launchApp", true).apply();
		send(new Intent(AppWidgetManager.ACTION_APPWIDGET_UPDATE));
		widget(R.id.widget_layout).performClick();
		assertEquals(StateChecker.class.getName(),
				shadowOf(app).getNextStartedActivity().getComponent().getClassName());
	}
}
