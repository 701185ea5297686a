package com.torderio.android.chat.mqtt;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.graphics.Bitmap;

import com.ralbetec.support.v4.app.w;
import com.torderio.android.chat.model.NotificationMessage;

import java.util.List;

public final class NotificationHelper {
	private Context context;
	private NotificationManager notificationManager;

	NotificationHelper(Context context) {
		this.context = context;
		notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
	}

	public final void showMessagesNotification(long bigPictureImageId, String groupChatName, 
			List<NotificationMessage> messages, Bitmap chatPictureImage) {
		// An empty list throws here because the last element is read; callers must pass at least
		// one message.
		w.d builder = new w.d(context).a(android.R.drawable.stat_notify_chat).a(groupChatName)
				.b(messages.get(messages.size() - 1).getMessage()).b(messages.size()).b()
				.c(messages.get(messages.size() - 1).getMessage()).a().a(chatPictureImage)
				.a(System.currentTimeMillis());

		w.e inboxStyle = new w.e();
		inboxStyle.a(groupChatName);
        for (NotificationMessage message : messages) {
            inboxStyle.c(message.getMessage());
        }

		// For example, 11 messages adds "3 more messages"; 8 or fewer adds no line.
		int diff = messages.size() - 8;
		if (diff > 0) {
			inboxStyle.b(diff + " more messages");
		}

        builder.a(inboxStyle);
		builder.a();

		// The id is narrowed to int; the same bigPictureImageId updates one notification instead
		// of adding another.
		notificationManager.notify((int) bigPictureImageId, builder.c());
	}

	private void showNotification(String title, String message, String summaryText, PendingIntent intent, Bitmap bm) {
		// The current time is the notification id, so each call posts a separate notification.
		long id = System.currentTimeMillis();
		w.d builder = new w.d(context).a(android.R.drawable.stat_notify_chat).a(title)
				.b(message).b().c(summaryText).a().a(bm).a(id).a(intent);
		notificationManager.notify((int) id, builder.c());
	}

	private void showUploadProgress(String fileName, int currentFileNo, int totalFile, int value) {
		w.d builder = new w.d(context).a(fileName).b(String.format("Uploading %d of %d", currentFileNo, totalFile))
				.a(android.R.drawable.stat_sys_upload).a(true).c(value);
		notificationManager.notify(69, builder.c());
	}

	private void showUploadComplete(String totalFile) {
		// Progress (id 69) is removed before completion is posted under a different id.
		notificationManager.cancel(69);
		w.d builder = new w.d(context).a(totalFile).a(android.R.drawable.stat_sys_upload_done).a(false).a();
		notificationManager.notify(96, builder.c());
	}
}
