/*
 * Stand-in for the support library's notification builder, which NoticeScheduler names by its
 * shrunk name and which no registry serves under that name. It has only the members NoticeScheduler
 * calls and hands each on to android.app.Notification.Builder.
 */
package android.support.v4.app;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;

public class af {

	private final Notification.Builder builder;

	public af(Context context) {
		this.builder = new Notification.Builder(context);
	}

	/** auto-cancel */
	public af a(boolean autoCancel) {
		this.builder.setAutoCancel(autoCancel);
		return this;
	}

	/** small icon */
	public af a(int icon) {
		this.builder.setSmallIcon(icon);
		return this;
	}

	/** title */
	public af a(CharSequence title) {
		this.builder.setContentTitle(title);
		return this;
	}

	/** text */
	public af b(CharSequence text) {
		this.builder.setContentText(text);
		return this;
	}

	/** defaults (sound, vibration, lights) */
	public af b(int defaults) {
		this.builder.setDefaults(defaults);
		return this;
	}

	/** content intent */
	public af a(PendingIntent intent) {
		this.builder.setContentIntent(intent);
		return this;
	}

	/** build */
	public Notification a() {
		return this.builder.build();
	}

}
