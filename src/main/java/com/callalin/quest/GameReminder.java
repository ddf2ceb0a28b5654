/*
 * Watches the first launch of each game per account. If usage stats show one session shorter than
 * ten minutes, it posts a reminder notification two to three days later. launched stores a JSON
 * record under "game:<id>" with the package, title and time, and schedules an hourly persisted
 * periodic job. The job runs check on its own thread: each pending record at least two days old is
 * checked against usage events since launch, then retired as "done" whether or not a notification
 * was sent. All of this works only while the feature is enabled for an account and usage access is
 * granted.
 */
package com.callalin.quest;

import android.app.AppOpsManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.job.JobInfo;
import android.app.job.JobParameters;
import android.app.job.JobScheduler;
import android.app.job.JobService;
import android.app.usage.UsageEvents;
import android.app.usage.UsageStatsManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;

import org.json.JSONException;
import org.json.JSONObject;

public class GameReminder extends JobService {
    /**
     * A fixed job id lets getPendingJob tell whether the periodic job already exists.
     */
    private static final int JOB = 72941;
    private static final long DAY = 86_400_000L;

    /**
     * The file is per account, so switching accounts switches to a separate set of records and
     * settings.
     */
    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences("short-play-" + JobState.account(context),
                MODE_PRIVATE);
    }

    static boolean enabled(Context context) {
        return !JobState.account(context).isEmpty()
                && prefs(context).getBoolean("enabled", false);
    }

    static boolean allowed(Context context) {
        AppOpsManager operation = context.getSystemService(AppOpsManager.class);
        // Usage access is granted through an app-op rather than a runtime permission, so it is
        // checked with AppOpsManager.
        return operation.unsafeCheckOpNoThrow(AppOpsManager.OPSTR_GET_USAGE_STATS,
                android.os.Process.myUid(), context.getPackageName())
                == AppOpsManager.MODE_ALLOWED;
    }

    static synchronized void setEnabled(Context context, boolean enabled) {
        if (JobState.account(context).isEmpty()) return;
        SharedPreferences.Editor editor = prefs(context).edit();
        // Disabling deletes every stored game record before enabled=false is written.
        if (!enabled) editor.clear();
        editor.putBoolean("enabled", enabled).apply();
    }

    static synchronized void launched(Context context, String id, String packageName,
                                      String title) {
        if (!enabled(context) || !allowed(context)) return;
        SharedPreferences store = prefs(context);
        String key = "game:" + id;
        // Overwriting a pending record with "done" also cancels its reminder, because check skips
        // done entries.
        if (store.contains(key)) {
            // Only the first launch of a game is watched.
            store.edit().putString(key, "done").apply();
            return;
        }
        try {
            String record = new JSONObject()
                    .put("pkg", packageName)
                    .put("title", title)
                    .put("at", System.currentTimeMillis())
                    .toString();
            store.edit().putString(key, record).apply();
            JobScheduler scheduler = context.getSystemService(JobScheduler.class);
            // The job is scheduled only once, and later launches reuse the pending periodic job.
            if (scheduler.getPendingJob(JOB) == null) {
                scheduler.schedule(new JobInfo.Builder(JOB,
                        new ComponentName(context, GameReminder.class))
                        .setPeriodic(60L * 60L * 1000L)
                        .setPersisted(true)
                        .build());
            }
        } catch (JSONException ignore) {
        }
    }

    /**
     * True only when the app's first resume is followed by a pause, no later resume and less than
     * ten minutes between them. For example, a resume at 0 and a pause at 5 minutes with nothing
     * after returns true, while any resume after that pause returns false.
     */
    static boolean shortSession(UsageEvents events, String app) {
        if (events == null) return false;
        UsageEvents.Event event = new UsageEvents.Event();
        long start = -1, stop = -1;
        while (events.hasNextEvent()) {
            events.getNextEvent(event);
            if (!app.equals(event.getPackageName())) continue;
            if (event.getEventType() == UsageEvents.Event.ACTIVITY_RESUMED) {
                if (stop >= 0) return false; // Played again after the first session.
                // The earliest resume is kept if several arrive before the first pause.
                if (start < 0) start = event.getTimeStamp();
            } else if (event.getEventType() == UsageEvents.Event.ACTIVITY_PAUSED
                    && start >= 0 && stop < 0) {
                stop = event.getTimeStamp();
            }
        }
        return stop > start && start >= 0 && stop - start < 10L * 60L * 1000L;
    }

    private void check() {
        synchronized (GameReminder.class) {
            // Re-checked under the class lock because the job runs hours after launched, when the
            // settings may have changed.
            if (!enabled(this) || !allowed(this)) return;
            long now = System.currentTimeMillis();
            SharedPreferences store = prefs(this);
            for (String key : store.getAll().keySet()) {
                if (!key.startsWith("game:")) continue;
                String raw = store.getString(key, "done");
                if (raw.equals("done")) continue;
                try {
                    JSONObject item = new JSONObject(raw);
                    long at = item.getLong("at");
                    long age = now - at;
                    // Ages in hours: at 30 the record is skipped and stays pending; at 60 the
                    // usage events are queried; at 80 it skips the query and is simply retired.
                    if (age < 2 * DAY) continue;
                    if (age < 3 * DAY) {
                        UsageEvents events = getSystemService(UsageStatsManager.class)
                                .queryEvents(at - 1000, now);
                        if (events == null) continue;
                        // prefs returns the same instance for the same file name, so equality
                        // confirms the account has not changed since the loop began.
                        if (enabled(this) && store.equals(prefs(this))
                                && shortSession(events, item.getString("pkg"))) {
                            // substring(5) strips the "game:" prefix, leaving the game id.
                            notifyGame(key.substring(5), item.getString("title"));
                        }
                    }
                    // Each entry is checked once, then retired.
                    store.edit().putString(key, "done").apply();
                } catch (JSONException ignore) {
                }
            }
        }
    }

    private void notifyGame(String id, String title) {
        NotificationManager manager = getSystemService(NotificationManager.class);
        if (!manager.areNotificationsEnabled()) return;
        UiLanguage ui = new UiLanguage(this);
        manager.createNotificationChannel(new NotificationChannel("atlas-game-reminders",
                ui.text("تذكير تكملة لعبة"), NotificationManager.IMPORTANCE_DEFAULT));
        String scope = JobState.account(this);
        // Putting the account and game id in the data URI makes each game's PendingIntent
        // distinct, since extras are ignored when intents are matched. FLAG_UPDATE_CURRENT
        // refreshes the extras.
        PendingIntent tap = PendingIntent.getActivity(this, 0, new Intent(this,
                AccountActivity.class).setAction("com.callalin.quest.REMINDER")
                .setData(new Uri.Builder().scheme("nexon").authority("reminder")
                        .appendPath(scope).appendPath(id).build())
                .putExtra("game", id).putExtra("scope", scope),
                PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
        // The tag is per game, so a new reminder for the same game replaces the earlier one.
        manager.notify("reminder:" + id, 1, new Notification.Builder(this, "atlas-game-reminders")
                .setSmallIcon(R.drawable.ic_quest)
                .setContentTitle(title)
                .setContentText(ui.text("تحب تكمّل اللعبة؟"))
                .setContentIntent(tap)
                .setAutoCancel(true)
                .build());
    }

    @Override
    public boolean onStartJob(JobParameters parameters) {
        // check runs off the main thread. Returning true keeps the job open until jobFinished,
        // which the finally block calls even if check throws.
        new Thread(() -> {
            try { check(); } finally { jobFinished(parameters, false); }
        }, "game-reminders").start();
        return true;
    }

    /**
     * Returning false asks for no retry of this run; the periodic schedule itself continues.
     */
    @Override public boolean onStopJob(JobParameters parameters) { return false; }
}
