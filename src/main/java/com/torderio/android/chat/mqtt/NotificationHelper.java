/*
 * Posts notifications through the NotificationManager fetched once in the constructor. The public
 * method shows a chat notification in inbox style under an id the caller gives, so posting again
 * with that id replaces it. The private helpers show a single message under a time-based id, and
 * an upload progress notification under a fixed id. The upload-complete helper cancels that
 * progress id and posts under a second fixed id.
 */
package com.torderio.android.chat.mqtt;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.graphics.Bitmap;
import android.support.v4.app.NotificationCompat;

import com.torderio.android.chat.model.NotificationMessage;

import java.util.List;

public final class NotificationHelper {
	private Context context;
	private NotificationManager notificationManager;

	NotificationHelper(Context context) {
		this.context = context;
		notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
	}

	/**
	 * messages must be non-empty: the last element gives both the content text and the subtext,
	 * and an empty list throws. The badge number is the list size, and the long id is cast to int.
	 */
	public final void showMessagesNotification(long bigPictureImageId, String groupChatName, 
			List<NotificationMessage> messages, Bitmap chatPictureImage) {
		NotificationCompat.Builder builder = new NotificationCompat.Builder(context)
				.setSmallIcon(android.R.drawable.stat_notify_chat).setContentTitle(groupChatName)
				.setContentText(messages.get(messages.size() - 1).getMessage()).setNumber(messages.size()).setDefaults(Notification.DEFAULT_ALL)
				.setSubText(messages.get(messages.size() - 1).getMessage()).setAutoCancel(true).setLargeIcon(chatPictureImage)
				.setWhen(System.currentTimeMillis());

		NotificationCompat.InboxStyle inboxStyle = new NotificationCompat.InboxStyle();
		inboxStyle.setBigContentTitle(groupChatName);
        for (NotificationMessage message : messages) {
            inboxStyle.addLine(message.getMessage());
        }

		// Counts the messages beyond 8; for example, 11 messages give "3 more messages", while 8
		// or fewer set no summary. Every message is still added as a line.
		int diff = messages.size() - 8;
		if (diff > 0) {
			inboxStyle.setSummaryText(diff + " more messages");
		}

        builder.setStyle(inboxStyle);
		builder.setAutoCancel(true);

		notificationManager.notify((int) bigPictureImageId, builder.build());
	}

	private void showNotification(String title, String message, String summaryText, PendingIntent intent, Bitmap bm) {
		// The current time serves as both the shown time and the id; the int cast keeps only its
		// low 32 bits.
		long id = System.currentTimeMillis();
		NotificationCompat.Builder builder = new NotificationCompat.Builder(context)
				.setSmallIcon(android.R.drawable.stat_notify_chat).setContentTitle(title)
				.setContentText(message).setDefaults(Notification.DEFAULT_ALL).setSubText(summaryText)
				.setAutoCancel(true).setLargeIcon(bm).setWhen(id).setContentIntent(intent);
		notificationManager.notify((int) id, builder.build());
	}

	private void showUploadProgress(String fileName, int currentFileNo, int totalFile, int value) {
		NotificationCompat.Builder builder = new NotificationCompat.Builder(context)
				.setContentTitle(fileName).setContentText(String.format("Uploading %d of %d", currentFileNo, totalFile))
				.setSmallIcon(android.R.drawable.stat_sys_upload).setOngoing(true).setProgress(100, value, false);
		// The fixed id 69 makes each call replace the previous progress notification; the maximum
		// is 100, so value is read as 0 to 100.
		notificationManager.notify(69, builder.build());
	}

	private void showUploadComplete(String totalFile) {
		// Removes the ongoing progress notification first, then posts the completion under the
		// different id 96, with the given string as its title.
		notificationManager.cancel(69);
		NotificationCompat.Builder builder = new NotificationCompat.Builder(context)
				.setContentTitle(totalFile).setSmallIcon(android.R.drawable.stat_sys_upload_done).setOngoing(false).setAutoCancel(true);
		notificationManager.notify(96, builder.build());
	}
}
