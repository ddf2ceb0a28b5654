/*
 * Keeps a per-account announcement inbox in sync with the server and turns new announcements into
 * notifications. `schedule` sets up the notification channel, records when alerts were enabled and
 * starts a periodic job. Each job run calls `feed` to fetch and filter messages, then `deliver` to
 * post them. All inbox state lives in the "inbox" preferences under keys suffixed with the
 * account: "cleared:", "hidden:", "seen:" and "notified:". The static helpers that touch
 * notifications are synchronized on the class so their preference and notification updates do not
 * interleave.
 */
package com.callalin.quest;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.job.JobInfo;
import android.app.job.JobParameters;
import android.app.job.JobScheduler;
import android.app.job.JobService;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.service.notification.StatusBarNotification;

import org.json.JSONArray;
import org.json.JSONObject;

public final class AnnouncementJob extends JobService {
    /**
     * Serves both as the periodic job id and as the notification id of every announcement, which
     * are then told apart by their "atlas:" tag.
     */
    private static final int JOB = 7431;
    /**
     * A separate id lets a one-shot retry run without replacing the pending periodic job.
     */
    private static final int RETRY_JOB = JOB + 1;
    private static final String CHANNEL = "atlas-announcements";

    private final Handler main = new Handler(Looper.getMainLooper());
    /**
     * Only read and written on the main thread (job callbacks and the runnable posted to `main`),
     * so no locking is needed.
     */
    private Thread worker;

    static void schedule(Context context) {
        NotificationManager manager = context.getSystemService(NotificationManager.class);
        NotificationChannel channel = new NotificationChannel(
                CHANNEL,
                new UiLanguage(context).text("الإشعارات"),
                NotificationManager.IMPORTANCE_HIGH);
        manager.createNotificationChannel(channel);
        SharedPreferences preferences = context.getSharedPreferences("inbox", MODE_PRIVATE);
        // Stored in seconds, and only on the first call, so messages created before alerts were
        // first set up are never notified.
        if (!preferences.contains("enabled_since")) {
            preferences.edit().putLong("enabled_since", System.currentTimeMillis() / 1000).apply();
        }
        JobScheduler scheduler = context.getSystemService(JobScheduler.class);
        // Scheduling only when nothing is pending avoids restarting the 15-minute period on each
        // call; the job is persisted, so it survives a reboot.
        if (scheduler.getPendingJob(JOB) == null) {
            scheduler.schedule(new JobInfo.Builder(JOB, new ComponentName(context, AnnouncementJob.class))
                    .setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY)
                    .setPeriodic(15 * 60 * 1000)
                    .setPersisted(true)
                    .build());
        }
    }

    /**
     * An empty account fetches the public "announcements" list, otherwise "my-announcements", with
     * the last argument true only in the signed-in case. The returned body has its "messages"
     * array replaced by the filtered one.
     */
    static JSONObject feed(Context context, String account) throws Exception {
        JSONObject body = QuestApi.request(
                context, account.isEmpty() ? "announcements" : "my-announcements", null, !account.isEmpty());
        SharedPreferences preferences = context.getSharedPreferences("inbox", MODE_PRIVATE);
        long cleared = preferences.getLong("cleared:" + account, 0);
        JSONArray messages = body.getJSONArray("messages");
        JSONArray visible = new JSONArray();
        for (int i = 0; i < messages.length(); i++) {
            JSONObject message = messages.getJSONObject(i);
            long id = message.getLong("id");
            // A message is dropped when its id is at or below the account's cleared mark or when
            // it was hidden one by one.
            if (id > cleared && !preferences.getBoolean("hidden:" + account + ':' + id, false))
                visible.put(message);
        }
        return body.put("messages", visible);
    }

    static synchronized void hideOne(Context context, String account, long id) {
        // Only the signed-out inbox keeps its hidden messages locally.
        if (account.isEmpty()) {
            context.getSharedPreferences("inbox", MODE_PRIVATE).edit()
                    .putBoolean("hidden:" + account + ':' + id, true).apply();
        }
        // Notifications are only ever posted for the current account, so only then is there one to
        // cancel.
        if (account.equals(JobState.account(context))) {
            context.getSystemService(NotificationManager.class)
                    .cancel("atlas:" + id, JOB);
        }
    }

    static synchronized void clearThrough(Context context, String account, long id) {
        SharedPreferences preferences = context.getSharedPreferences("inbox", MODE_PRIVATE);
        String clearedKey = "cleared:" + account;
        // Taking the max keeps the cleared mark from moving backward, e.g. clearing through 5
        // after 9 leaves 9.
        preferences.edit().putLong(clearedKey, Math.max(id, preferences.getLong(clearedKey, 0))).apply();
        if (!account.equals(JobState.account(context))) return;
        NotificationManager manager = context.getSystemService(NotificationManager.class);
        for (StatusBarNotification notification : manager.getActiveNotifications()) {
            String tag = notification.getTag();
            // The pattern caps the id at 18 digits so `parseLong` cannot overflow, and
            // `substring(6)` skips the "atlas:" prefix; for tag "atlas:42" and id 50 the
            // notification is cancelled.
            if (CHANNEL.equals(notification.getNotification().getChannelId())
                    && tag != null && tag.matches("atlas:[0-9]{1,18}")
                    && Long.parseLong(tag.substring(6)) <= id) {
                manager.cancel(tag, notification.getId());
            }
        }
    }

    /**
     * A zero override deadline lets the scheduler run this one-shot job right away instead of
     * waiting for the next periodic run.
     */
    static void retry(Context context) {
        context.getSystemService(JobScheduler.class).schedule(new JobInfo.Builder(
                RETRY_JOB, new ComponentName(context, AnnouncementJob.class))
                .setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY)
                .setOverrideDeadline(0)
                .build());
    }

    /**
     * Cancels every announcement notification in the channel, whatever account posted it.
     */
    static synchronized void clearAlerts(Context context) {
        NotificationManager manager = context.getSystemService(NotificationManager.class);
        for (StatusBarNotification notification : manager.getActiveNotifications()) {
            if (CHANNEL.equals(notification.getNotification().getChannelId()))
                manager.cancel(notification.getTag(), notification.getId());
        }
    }

    static synchronized void deliver(Context context, String account, JSONArray messages) {
        // Skips delivery for a stale account or when the job worker was interrupted by
        // `onStopJob`.
        if (!account.equals(JobState.account(context)) || Thread.currentThread().isInterrupted()) return;
        NotificationManager manager = context.getSystemService(NotificationManager.class);
        NotificationChannel channel = manager.getNotificationChannel(CHANNEL);
        if (!manager.areNotificationsEnabled()
                || channel == null || channel.getImportance() == NotificationManager.IMPORTANCE_NONE)
            return;
        SharedPreferences preferences = context.getSharedPreferences("inbox", MODE_PRIVATE);
        String notifiedKey = "notified:" + account;
        String seenKey = "seen:" + account;
        String clearedKey = "cleared:" + account;
        long notified = preferences.getLong(notifiedKey, 0);
        // A message counts as seen when it is at or below either the seen or the cleared mark.
        long seen = Math.max(preferences.getLong(seenKey, 0), preferences.getLong(clearedKey, 0));
        // If the enabled time was never recorded, the default makes every message fail the
        // created-time check, so nothing is posted.
        long enabledSince = preferences.getLong("enabled_since", Long.MAX_VALUE);
        // Walks from the last entry to the first, raising `notified` after each post, so an entry
        // whose id is not above the last one posted is skipped. With ids [9, 7, 8], 8 is posted, 7
        // is skipped and 9 is posted.
        for (int i = messages.length() - 1; i >= 0; i--) {
            JSONObject message = messages.optJSONObject(i);
            if (message == null) continue;
            long id = message.optLong("id");
            if (id <= notified || id <= seen || message.optLong("created") < enabledSince) continue;
            String title = message.optString("title");
            String body = message.optString("body");
            Intent open = new Intent(context, MainActivity.class)
                    .setAction("com.callalin.quest.INBOX")
                    .setData(Uri.parse("nexon:message/" + id));
            String gameId = message.optString("game_id", "");
            // The null check is needed because a JSON null would come back from `optString` as the
            // text "null" and pass the pattern.
            if (!message.isNull("game_id") && gameId.matches("[A-Za-z0-9_-]{1,80}")) {
                open.putExtra("game", gameId);
            }
            // Every message shares one request code, but each intent carries a different data URI,
            // so the system keeps a separate pending intent per message.
            PendingIntent intent = PendingIntent.getActivity(context, JOB, open,
                    PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
            Notification notification = new Notification.Builder(context, CHANNEL)
                    .setSmallIcon(R.drawable.ic_quest)
                    .setContentTitle(title)
                    .setContentText(body)
                    .setStyle(new Notification.BigTextStyle().bigText(body))
                    .setContentIntent(intent)
                    .setVisibility(Notification.VISIBILITY_PRIVATE)
                    .setOnlyAlertOnce(true)
                    .setAutoCancel(true)
                    .build();
            manager.notify("atlas:" + id, JOB, notification);
            // The mark is saved after each post, so an interrupted run does not post the same
            // messages again.
            preferences.edit().putLong(notifiedKey, id).apply(); notified = id;
        }
    }

    @Override
    public boolean onStartJob(JobParameters parameters) {
        // The network work runs on a background thread; returning true tells the system the job is
        // still running until `jobFinished` is called.
        worker = new Thread(() -> {
            Thread current = Thread.currentThread(); boolean reschedule = true;
            try {
                DeviceIdentity.initialize();
                // Push registration is refreshed only on periodic runs, not on retry runs.
                if (parameters.getJobId() == JOB) AtlasMessaging.register(this);
                String account = JobState.account(this);
                deliver(this, account, feed(this, account).getJSONArray("messages"));
                reschedule = false;
            } catch (Exception ignored) {
            }
            // Stays true on any exception so the job is rescheduled.
            final boolean needsReschedule = reschedule;
            // Finishing on the main thread and comparing with `worker` means a run that
            // `onStopJob` already cancelled never calls `jobFinished`.
            main.post(() -> {
                if (worker == current) { worker = null; jobFinished(parameters, needsReschedule); }
            });
        }, "atlas-inbox");
        worker.start();
        return true;
    }

    @Override
    public boolean onStopJob(JobParameters parameters) {
        // Interrupting makes `deliver` return early, and returning true asks the system to run the
        // job again.
        if (worker != null) { worker.interrupt(); worker = null; }
        return true;
    }
}
