/*
 * Robolectric tests of the StateChecker launcher activity against a local HTTP server, which the
 * app reaches through the JVM's http.proxyHost and http.proxyPort properties. A test sets the
 * status and body the server will answer with, then launches the activity or presses refresh.
 * Next, StartApp.runStartedServices runs the StateCheckerService the activity started and delivers
 * its result. Only then do the tests check toasts, the state text, menu items, preferences and
 * alarms. The server and proxy properties are created before each test and removed after it, so no
 * test sees another's server.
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
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.Window;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

@RunWith(RobolectricTestRunner.class)
public class StateCheckerTest {

	private final Application app = RuntimeEnvironment.getApplication();
	private final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);
	/** The door API the app reaches through the proxy setting: it answers with status and body. */
	private HttpServer door;
	/**
	 * The handler reads status and body at each request, so a test changes the next answer just by
	 * assigning them; launch and refresh set body before any request can reach the server.
	 */
	private int status = 200;
	private String body;

	@Before
	public void startDoor() throws Exception {
		// Port 0 lets the system pick a free port; the chosen port is read back from getAddress
		// when the proxy property is set.
		door = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		// With the proxy properties pointing plain-HTTP requests at this server, the request path
		// alone selects this handler.
		door.createContext("/api/dooropen.php", exchange -> {
			byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
			// The length sent is the UTF-8 byte count, which can differ from the string's
			// character count.
			exchange.sendResponseHeaders(status, bytes.length);
			try (OutputStream out = exchange.getResponseBody()) {
				out.write(bytes);
			}
		});
		door.start();
		System.setProperty("http.proxyHost", "127.0.0.1");
		System.setProperty("http.proxyPort", String.valueOf(door.getAddress().getPort()));
	}

	@After
	public void stopDoor() {
		// Stops at once, then clears the proxy properties so later code in the same JVM sends no
		// HTTP to a closed port.
		door.stop(0);
		System.clearProperty("http.proxyHost");
		System.clearProperty("http.proxyPort");
	}

	/** Launches the app on a door that answers body, and runs the check it starts. */
	private StateChecker launch(String body) throws Exception {
		this.body = body;
		// setup runs the lifecycle in which the activity starts its check, but the started service
		// does not run until runStartedServices on the next line.
		StateChecker activity = Robolectric.buildActivity(StateChecker.class).setup().get();
		StartApp.runStartedServices(app);
		return activity;
	}

	/** A check from the refresh button, on a door that now answers status and body. */
	private void refresh(StateChecker activity, int status, String body) throws Exception {
		this.status = status;
		this.body = body;
		// A click on the refresh button starts a new check; the service it starts runs on the next
		// line.
		activity.findViewById(R.id.button_refreshState).performClick();
		StartApp.runStartedServices(app);
	}

	/** Picks a menu item as a person would; false when the item can't be picked. */
	private static boolean select(StateChecker activity, int item) {
		// Goes through the window's options panel, so a disabled item is refused and false comes
		// back, as the interval-zero test expects.
		boolean picked = activity.getWindow().performPanelIdentifierAction(Window.FEATURE_OPTIONS_PANEL, item, 0);
		shadowOf(Looper.getMainLooper()).idle();
		return picked;
	}

	private static String stateText(StateChecker activity) {
		return ((TextView) activity.findViewById(R.id.tv_doorState)).getText().toString();
	}

	@Test
	public void launcherOpensWithItsLayoutAndMenu() {
		Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		assertEquals(StateChecker.class.getName(), launch.getComponent().getClassName());

		StateChecker activity = Robolectric.buildActivity(StateChecker.class, launch).setup().get();

		// No service has run yet, so the state text is still the waiting text.
		assertEquals("Checking the door…", stateText(activity));
		assertTrue(activity.notifySetItem.isVisible());
		assertFalse(activity.notifyClearItem.isVisible());
	}

	@Test
	public void openDoorShowsHowLongItHasBeenOpen() throws Exception {
		StateChecker activity = launch("{\"state\":1,\"minute\":135}");
		// 135 minutes is 2·60 + 15, giving 2 hours and 15 minutes.
		assertEquals("The door has been open for 2 hours and 15 minutes", ShadowToast.getTextOfLatestToast());
		assertEquals("The door is open", stateText(activity));

		// 119 minutes is expected to read as just now while 135 reads in hours and minutes, so the
		// wording changes somewhere between the two.
		refresh(activity, 200, "{\"state\":1,\"minute\":119}");
		assertEquals("The door opened just now", ShadowToast.getTextOfLatestToast());
		assertEquals("The door is open", stateText(activity));
	}

	@Test
	public void closedDoorShowsHowLongItHasBeenClosed() throws Exception {
		StateChecker activity = launch("{\"state\":0,\"minute\":2895}");
		// 2895 minutes is 2·1440 + 15: two days and 15 minutes, with the zero hours left out.
		assertEquals("The door has been closed for 2 days and 15 minutes", ShadowToast.getTextOfLatestToast());
		assertEquals("The door is closed", stateText(activity));

		refresh(activity, 200, "{\"state\":0,\"minute\":5}");
		assertEquals("The door closed just now", ShadowToast.getTextOfLatestToast());
		assertEquals("The door is closed", stateText(activity));
	}

	@Test
	public void failedChecksShowTheirErrorAndTheFailedState() throws Exception {
		StateChecker activity = launch("{\"state\":1,\"minute\":135}");

		// An HTTP 404 counts as a bad answer, and the state text falls back to unknown.
		refresh(activity, 404, "not found");
		assertEquals("The door gave a bad answer", ShadowToast.getTextOfLatestToast());
		assertEquals("The door's state is unknown", stateText(activity));

		// A minute value that is not a number is also a bad answer.
		refresh(activity, 200, "{\"state\":1,\"minute\":ab}");
		assertEquals("The door gave a bad answer", ShadowToast.getTextOfLatestToast());

		// JSON missing its closing brace is also a bad answer.
		refresh(activity, 200, "{\"state\":1,\"minute\":5");
		assertEquals("The door gave a bad answer", ShadowToast.getTextOfLatestToast());

		// A well-formed answer whose state is neither 0 nor 1 gets its own message.
		refresh(activity, 200, "{\"state\":7,\"minute\":5}");
		assertEquals("The door gave an unknown state", ShadowToast.getTextOfLatestToast());

		// With the server stopped the connection itself fails, which is reported differently from
		// a bad answer.
		door.stop(0);
		refresh(activity, 200, "");
		assertEquals("Could not connect to the door", ShadowToast.getTextOfLatestToast());
		assertEquals("The door's state is unknown", stateText(activity));
	}

	@Test
	public void noNetworkStopsTheCheck() throws Exception {
		ConnectivityManager connectivity = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
		// Clearing the active network info makes the device look offline.
		shadowOf(connectivity).setActiveNetworkInfo(null);

		StateChecker activity = launch("{\"state\":1,\"minute\":135}");
		assertEquals("No network connection", ShadowToast.getTextOfLatestToast());
		// The activity finds the network down on its own and starts no service.
		assertNull(shadowOf(app).getNextStartedService());

		// a check that reaches the service while the network is down
		app.startService(new Intent(app, StateCheckerService.class));
		StartApp.runStartedServices(app);
		// Two toasts are expected: one from the launch and one from the service's own network
		// check.
		assertEquals(2, ShadowToast.shownToastCount());
		assertEquals("The door's state is unknown", stateText(activity));
	}

	@Test
	public void notifyMenuSetsAndCancelsTheDoorNotificationRequest() throws Exception {
		StateChecker activity = launch("{\"state\":0,\"minute\":200}");

		assertTrue(select(activity, R.id.menu_notify_set));
		assertTrue(prefs.getBoolean("requestedNotification", false));
		// Setting the notification also schedules an alarm for the next check.
		assertNotNull(shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE)).peekNextScheduledAlarm());
		assertEquals("You will be notified when the door opens", ShadowToast.getTextOfLatestToast());
		assertFalse(activity.notifySetItem.isVisible());
		assertTrue(activity.notifyClearItem.isVisible());

		assertTrue(select(activity, R.id.menu_notify_clear));
		assertFalse(prefs.getBoolean("requestedNotification", true));
		assertEquals("Door notification cancelled", ShadowToast.getTextOfLatestToast());
		assertTrue(activity.notifySetItem.isVisible());
	}

	@Test
	public void notifyMenuIsRefusedAtIntervalZeroAndWhileTheDoorIsOpen() throws Exception {
		// The interval is stored as a string; "0" is the value that schedules no updates, as
		// WidgetStateProviderTest also checks.
		prefs.edit().putString("widget_updateInterval", "0").apply();
		StateChecker activity = launch("{\"state\":0,\"minute\":200}");

		select(activity, R.id.menu_notify_set);
		assertEquals("Set an update interval above 0 in the settings first", ShadowToast.getTextOfLatestToast());
		assertFalse(prefs.getBoolean("requestedNotification", false));

		refresh(activity, 200, "{\"state\":1,\"minute\":200}");
		// An open door leaves the set item disabled, so picking it is refused.
		assertFalse(activity.notifySetItem.isEnabled());
		assertFalse(select(activity, R.id.menu_notify_set));
	}

	@Test
	public void settingsItemOpensSettings() {
		StateChecker activity = Robolectric.buildActivity(StateChecker.class).setup().get();

		assertTrue(select(activity, R.id.menu_settings));
		assertEquals(Settings.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void adsFollowTheAllowAdsPreference() {
		StateChecker withAds = Robolectric.buildActivity(StateChecker.class).setup().get();
		// AdView.loadAd sets the text "Ad", so this text shows that an ad was requested.
		assertEquals("Ad", ((TextView) withAds.findViewById(R.id.ad)).getText().toString());

		prefs.edit().putBoolean("allowAds_main", false).apply();
		StateChecker withoutAds = Robolectric.buildActivity(StateChecker.class).setup().get();
		// With the preference off, no ad is loaded and the title explains why.
		assertEquals("", ((TextView) withoutAds.findViewById(R.id.ad)).getText().toString());
		assertEquals("Ads are turned off in the settings",
				((TextView) withoutAds.findViewById(R.id.ad_title)).getText().toString());
	}
}
