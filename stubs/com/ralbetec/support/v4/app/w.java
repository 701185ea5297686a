/*
 * Stand-in for the renamed support library: hands on to support-v4 19.1.0's NotificationCompat
 * (d = Builder, e = InboxStyle).
 */
package com.ralbetec.support.v4.app;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.graphics.Bitmap;
import android.support.v4.app.NotificationCompat;

public class w {

	public static class d extends NotificationCompat.Builder {

		public d(Context context) {
			super(context);
		}

		/** setSmallIcon(int) */
		public d a(int icon) {
			setSmallIcon(icon);
			return this;
		}

		/** setNumber(int) */
		public d b(int number) {
			setNumber(number);
			return this;
		}

		/** setContentTitle(CharSequence) */
		public d a(CharSequence title) {
			setContentTitle(title);
			return this;
		}

		/** setContentText(CharSequence) */
		public d b(CharSequence text) {
			setContentText(text);
			return this;
		}

		/** setSubText(CharSequence) */
		public d c(CharSequence text) {
			setSubText(text);
			return this;
		}

		/** setLargeIcon(Bitmap) */
		public d a(Bitmap icon) {
			setLargeIcon(icon);
			return this;
		}

		/** setWhen(long) */
		public d a(long when) {
			setWhen(when);
			return this;
		}

		/** setContentIntent(PendingIntent) */
		public d a(PendingIntent intent) {
			setContentIntent(intent);
			return this;
		}

		/** setOngoing(boolean) */
		public d a(boolean ongoing) {
			setOngoing(ongoing);
			return this;
		}

		/** setProgress(100, progress, false): the upload percentage */
		public d c(int progress) {
			setProgress(100, progress, false);
			return this;
		}

		/** setStyle(Style) */
		public d a(e style) {
			setStyle(style);
			return this;
		}

		/** setAutoCancel(true): the notification goes away when it is tapped */
		public d a() {
			setAutoCancel(true);
			return this;
		}

		/** setDefaults(DEFAULT_ALL): sound, vibration and light for chat messages */
		public d b() {
			setDefaults(Notification.DEFAULT_ALL);
			return this;
		}

		/** build() */
		public Notification c() {
			return build();
		}
	}

	public static class e extends NotificationCompat.InboxStyle {

		/** setBigContentTitle(CharSequence) */
		public e a(CharSequence title) {
			setBigContentTitle(title);
			return this;
		}

		/** setSummaryText(CharSequence) */
		public e b(CharSequence text) {
			setSummaryText(text);
			return this;
		}

		/** addLine(CharSequence) */
		public e c(CharSequence line) {
			addLine(line);
			return this;
		}
	}
}
