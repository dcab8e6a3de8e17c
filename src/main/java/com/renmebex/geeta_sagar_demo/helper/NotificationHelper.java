/*
 * Wraps NotificationManager around a single notification id, so each showNotification replaces the
 * one shown before and cancelNotification removes it. The constructor registers the low-importance
 * channel that every notification is posted to. Registering an existing channel id again does not
 * create a second channel.
 */
package com.renmebex.geeta_sagar_demo.helper;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;

import com.renmebex.geeta_sagar_demo.R;

/**
 * Posts, updates and removes the app's one download notification.
 */

public class NotificationHelper {

	private static final String CHANNEL_ID = "downloads";
	/**
	 * One fixed id for every call, so at most one notification from this class is shown at a time.
	 */
	private static final int NOTIFICATION_ID = 1;

	private Context context;
	private NotificationManager manager;

	public NotificationHelper(Context context) {
		this.context = context;
		manager = (NotificationManager) context
				.getSystemService(Context.NOTIFICATION_SERVICE);
		manager.createNotificationChannel(new NotificationChannel(CHANNEL_ID,
				context.getString(R.string.notification_downloading_progress),
				NotificationManager.IMPORTANCE_LOW));
	}

	public void showNotification(String title, String text, String ticker) {
		Notification notification = new Notification.Builder(context, CHANNEL_ID)
				.setSmallIcon(R.drawable.notification_icon)
				.setContentTitle(title).setContentText(text)
				.setTicker(ticker).build();
		manager.notify(NOTIFICATION_ID, notification);
	}

	public void cancelNotification() {
		manager.cancel(NOTIFICATION_ID);
	}

}
