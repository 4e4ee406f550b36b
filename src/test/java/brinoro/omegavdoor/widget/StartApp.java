/*
 * The start: Robolectric stands for the Android host. It launches the manifest's launcher activity,
 * runs each service the app starts, delivers the broadcasts, places a widget as the home screen
 * does, and prints what a person would see. The start script runs it (not mvn test) with the door
 * API stand-in behind the http.proxyHost/http.proxyPort setting.
 */
package brinoro.omegavdoor.widget;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class StartApp {

	private final Application app = RuntimeEnvironment.getApplication();
	private int toastsShown;

	@Test
	public void start() throws Exception {
		Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		Activity activity = Robolectric.buildActivity(
				Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class), launch)
				.setup().get();
		runStartedServices(app);
		printToast();

		// the home screen places a widget of the manifest's provider
		int widgetId = 1;
		ComponentName provider = new ComponentName(app, WidgetStateProvider.class);
		AppWidgetManager widgets = AppWidgetManager.getInstance(app);
		shadowOf(widgets).bindAppWidgetId(widgetId, provider);
		app.sendBroadcast(new Intent(AppWidgetManager.ACTION_APPWIDGET_ENABLED).setComponent(provider));
		app.sendBroadcast(new Intent(AppWidgetManager.ACTION_APPWIDGET_UPDATE).setComponent(provider)
				.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, new int[] {widgetId}));
		runStartedServices(app);
		printToast();

		System.out.println("Activity: " + ((TextView) activity.findViewById(R.id.tv_doorState)).getText());
		View widget = shadowOf(widgets).getViewFor(widgetId);
		System.out.println("Widget: " + text(widget, R.id.widget_text_state) + " | "
				+ text(widget, R.id.widget_text_updated));
		NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		for (Notification n : shadowOf(notifications).getAllNotifications()) {
			System.out.println("Notification: " + n.extras.getCharSequence(Notification.EXTRA_TITLE) + ": "
					+ n.extras.getCharSequence(Notification.EXTRA_TEXT));
		}
	}

	private static String text(View root, int id) {
		return ((TextView) root.findViewById(id)).getText().toString().replace('\n', ' ');
	}

	private void printToast() {
		if (ShadowToast.shownToastCount() > toastsShown) {
			toastsShown = ShadowToast.shownToastCount();
			System.out.println("Toast: " + ShadowToast.getTextOfLatestToast());
		}
	}

	/** Runs each service the app has started, as Android would, and delivers what they broadcast. */
	static void runStartedServices(Application app) throws Exception {
		Intent started;
		shadowOf(Looper.getMainLooper()).idle();
		while ((started = shadowOf(app).getNextStartedService()) != null) {
			Class<? extends Service> service = Class.forName(started.getComponent().getClassName())
					.asSubclass(Service.class);
			Robolectric.buildService(service, started).create().startCommand(0, 1);
			for (Looper looper : ShadowLooper.getAllLoopers()) {
				shadowOf(looper).idle();
			}
			shadowOf(Looper.getMainLooper()).idle();
		}
	}
}
