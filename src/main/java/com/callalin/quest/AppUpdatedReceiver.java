/*
 * After the app's own package is replaced, it reconciles the stored update state and clears the
 * pending update notice. Then, if notifications are enabled, it posts a notification that the
 * update completed. It creates or updates the "quest-app-updates" channel before posting, and
 * posts nothing if the package has no launch intent to open.
 */
package com.callalin.quest;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public final class AppUpdatedReceiver extends BroadcastReceiver {
	private static final int UPDATE_COMPLETE = 503;
    @Override
    public void onReceive(Context context, Intent intent) {
        if (!Intent.ACTION_MY_PACKAGE_REPLACED.equals(intent.getAction())) return;
        // Reconciliation runs before the notification checks, so it happens even when
        // notifications are disabled.
        AppUpdater.reconcileInstalledUpdate(context);
        NotificationManager manager = context.getSystemService(NotificationManager.class);
        manager.cancel(AppUpdater.NOTICE);
        if (!manager.areNotificationsEnabled()) return;
		UiLanguage language = new UiLanguage(context);
        NotificationChannel channel = new NotificationChannel(
                "quest-app-updates", language.text("تحديث تطبيق NEXON"), NotificationManager.IMPORTANCE_DEFAULT);
		manager.createNotificationChannel(channel);
		Intent open = context.getPackageManager()
				.getLaunchIntentForPackage(context.getPackageName());
		// With no launch activity, the notification would have nothing to open, so none is posted.
		if (open == null) return;
		PendingIntent openApp = PendingIntent.getActivity(context, UPDATE_COMPLETE, open,
					PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
		Notification notification = new Notification.Builder(context, "quest-app-updates")
				.setSmallIcon(R.drawable.ic_quest)
				.setContentTitle(language.text("تم تحديث التطبيق."))
				.setContentText(language.text("افتح NEXON ATLAS"))
				.setContentIntent(openApp)
				.setOnlyAlertOnce(true)
				.setAutoCancel(true)
				.build();
		manager.notify(UPDATE_COMPLETE, notification);
    }
}
