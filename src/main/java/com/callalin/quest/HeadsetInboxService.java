/*
 * Runs as a foreground service on a headset, polling the announcement feed for the signed-in
 * account and handing new messages to AnnouncementJob for delivery. setEnabled stores the account
 * in the "headset-inbox" preferences and starts the service. onStartCommand then enters the
 * foreground and starts one self-rescheduling poll loop on a single-thread scheduler. A poll waits
 * 15 s after success, and the wait doubles up to 120 s after failures. finish clears the stored
 * account and stops the service. It runs on the stop action, a 401 or 403 response, a timeout,
 * disabled notifications or an account change.
 */
package com.callalin.quest;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ServiceInfo;
import android.os.IBinder;

import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONObject;

public final class HeadsetInboxService extends Service {
    private static final String CHANNEL = "atlas-headset-inbox-sync";
    private static final String STOP = "com.callalin.quest.STOP_HEADSET_INBOX";
    private static final int STATUS = 7461;
    private final ScheduledExecutorService worker = Executors.newSingleThreadScheduledExecutor();
    /**
     * Only set in onStartCommand, so repeated start commands do not launch a second poll loop.
     */
    private boolean polling;
    private int delaySeconds = 15;
    /**
     * Static, so other components can tell through running() whether the live service belongs to
     * the current account; onDestroy clears it.
     */
    private static volatile String runningAccount = "";

    private static SharedPreferences settings(Context context) {
        return context.getSharedPreferences("headset-inbox", MODE_PRIVATE);
    }

    /**
     * Enabled only while the stored account matches the signed-in one, so signing into another
     * account turns it off without any write.
     */
    static boolean enabled(Context context) {
        String account = JobState.account(context);
        return !account.isEmpty()
                && account.equals(settings(context).getString("account", ""));
    }

    static boolean running(Context context) {
        return enabled(context) && runningAccount.equals(JobState.account(context));
    }

    static void setEnabled(Context context, boolean enabled) throws Exception {
        if (!enabled) {
            settings(context).edit().remove("account").apply();
            context.stopService(new Intent(context, HeadsetInboxService.class));
            return;
        }
        // Failures carry HTTP-style codes: 401 when not on a headset or not signed in, 409 when
        // notifications or the service are unavailable.
        if (!LibraryTools.headset(context) || JobState.account(context).isEmpty()
                || TokenStore.read(context).isEmpty()) {
            throw new QuestApi.Failure("login_required", 401);
        }
        if (!context.getSystemService(NotificationManager.class).areNotificationsEnabled()) {
            throw new QuestApi.Failure("notifications_disabled", 409);
        }
        if (running(context)) return;
        // The account is stored before the start, so the enabled check in onStartCommand passes.
        // It is removed again if starting throws.
        AnnouncementJob.schedule(context);
        settings(context).edit().putString("account", JobState.account(context)).apply();
        try {
            context.startForegroundService(new Intent(context, HeadsetInboxService.class));
        } catch (RuntimeException ignore) {
            settings(context).edit().remove("account").apply();
            throw new QuestApi.Failure("background_inbox_unavailable", 409);
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent comes from the system restarting the sticky service, and it proceeds like
        // a normal start.
        if ((intent != null && STOP.equals(intent.getAction()))
                || !enabled(this)
                || !getSystemService(NotificationManager.class).areNotificationsEnabled()) {
            finish();
            return START_NOT_STICKY;
        }
        try {
            // startForeground can throw a RuntimeException, and the service then stops instead of
            // running without its notification.
            startForeground(STATUS, status(), ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC);
        } catch (RuntimeException ignore) {
            finish();
            return START_NOT_STICKY;
        }
        // Set only after startForeground succeeds, so running() stays false if entering the
        // foreground fails.
        runningAccount = JobState.account(this);
        if (!polling) {
            polling = true;
            worker.execute(this::poll);
        }
        return START_STICKY;
    }

    private Notification status() {
        UiLanguage ui = new UiLanguage(this);
        String title = ui.text("إشعارات أطلس بالخلفية");
        getSystemService(NotificationManager.class).createNotificationChannel(new NotificationChannel(
                CHANNEL, title, NotificationManager.IMPORTANCE_LOW));
        Intent open = new Intent(this, MainActivity.class)
                .setAction("com.callalin.quest.INBOX");
        Intent stop = new Intent(this, HeadsetInboxService.class).setAction(STOP);
        PendingIntent content = PendingIntent.getActivity(this, STATUS, open,
                PendingIntent.FLAG_IMMUTABLE);
        PendingIntent action = PendingIntent.getService(this, STATUS, stop,
                PendingIntent.FLAG_IMMUTABLE);
        return new Notification.Builder(this, CHANNEL)
                .setSmallIcon(R.drawable.ic_quest)
                .setContentTitle(title)
                .setContentIntent(content)
                .setOngoing(true)
                .setOnlyAlertOnce(true)
                .addAction(new Notification.Action.Builder(null, ui.text("إيقاف"), action).build())
                .build();
    }

    private void poll() {
        // The account is captured first, so the feed request and delivery use the same account
        // even if the sign-in changes during the request.
        String account = runningAccount;
        if (!running(this) || !getSystemService(NotificationManager.class).areNotificationsEnabled()) {
            finish();
            return;
        }
        try {
            DeviceIdentity.initialize();
            JSONObject response = AnnouncementJob.feed(this, account);
            JSONArray rows = response.getJSONArray("messages");
            // Re-checked after the network call, so messages are not delivered for an account that
            // was switched or disabled meanwhile.
            if (running(this)) AnnouncementJob.deliver(this, account, rows);
            delaySeconds = 15;
        } catch (QuestApi.Failure failure) {
            if (failure.status == 401 || failure.status == 403) {
                finish();
                return;
            }
            // Backoff grows 15, 30, 60, 120 and then stays at 120 seconds until a poll succeeds.
            delaySeconds = Math.min(delaySeconds * 2, 120);
        } catch (Exception ignore) {
            delaySeconds = Math.min(delaySeconds * 2, 120);
        }
        // Once onDestroy has shut down the worker no further poll is scheduled; the catch covers a
        // shutdown that happens between the check and schedule.
        if (!worker.isShutdown()) {
            try {
                worker.schedule(this::poll, delaySeconds, TimeUnit.SECONDS);
            } catch (RejectedExecutionException ignore) {
            }
        }
    }

    private void finish() {
        // Removing the account makes enabled false, so a later restart by the system finishes
        // straight away.
        settings(this).edit().remove("account").apply();
        stopForeground(STOP_FOREGROUND_REMOVE);
        stopSelf();
    }

    @Override
    public void onTimeout(int startId, int fgsType) {
        // Reached when the system ends the foreground service's time allowance.
        finish();
    }

    @Override
    public void onDestroy() {
        runningAccount = "";
        // shutdownNow drops the scheduled poll and interrupts one in progress.
        worker.shutdownNow();
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
