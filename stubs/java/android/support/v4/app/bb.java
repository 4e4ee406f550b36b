/*
 * Stand-in for the support library's notification builder: each call hands on to
 * android.app.Notification.Builder.
 */
package android.support.v4.app;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.graphics.Bitmap;

public class bb {

	private final Notification.Builder builder;

	public bb(Context context) {
		builder = new Notification.Builder(context);
	}

	/** Small icon. */
	public bb a(int icon) {
		builder.setSmallIcon(icon);
		return this;
	}

	/** Large icon. */
	public bb a(Bitmap icon) {
		builder.setLargeIcon(icon);
		return this;
	}

	/** Title. */
	public bb a(CharSequence title) {
		builder.setContentTitle(title);
		return this;
	}

	/** Text. */
	public bb b(CharSequence text) {
		builder.setContentText(text);
		return this;
	}

	/** Content intent. */
	public bb a(PendingIntent intent) {
		builder.setContentIntent(intent);
		return this;
	}

	/** Ticker. */
	public bb c(CharSequence ticker) {
		builder.setTicker(ticker);
		return this;
	}

	/** Auto-cancel. */
	public bb a(boolean autoCancel) {
		builder.setAutoCancel(autoCancel);
		return this;
	}

	/** Defaults (sound, vibration, lights). */
	public bb b(int defaults) {
		builder.setDefaults(defaults);
		return this;
	}

	/** Builds the notification. */
	public Notification a() {
		return builder.build();
	}
}
