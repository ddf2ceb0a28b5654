/*
 * Checks the short-play reminder and the library log shown on AccountActivity, with host Usage
 * granting usage access, installing packages and recording play. Before each test the phone and
 * Usage are booted and the account signs in through QuestApi.login. Time moves by advancing
 * ShadowSystemClock; the package is instrumented so the app's own clock calls follow it. Reminders
 * are read by running job 72941 and collecting every posted notification.
 */
package com.callalin.quest;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.usage.UsageEvents;
import android.app.usage.UsageStatsManager;
import android.content.Context;
import android.content.Intent;
import android.provider.Settings;
import android.view.View;
import android.widget.Switch;

import java.net.URL;
import java.text.DateFormat;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import host.Phone;
import host.Usage;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowSystem;
import org.robolectric.shadows.ShadowSystemClock;

/** Short-play reminders and the library log on the account screen; the app's clock moves. */
@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = "com.callalin.quest")
public class RemindersTest {
    /**
     * REMIND is the reminder switch's label; SKY and MOON are the package names of two games.
     */
    private static final String REMIND = "Remind me of games I only tried briefly", SKY = "com.example.sky", MOON = "com.example.moon";
    private final Context context = RuntimeEnvironment.getApplication();

    @Before
    public void boot() throws Exception {
        Phone.boot();
        Usage.boot();
        TokenStore.clear(context);
        QuestApi.login(context, SessionTest.EMAIL, SessionTest.PASSWORD, false);
    }

    private AccountActivity account(Intent intent) {
        return Robolectric.buildActivity(AccountActivity.class, intent).setup().get();
    }

    private static boolean switchedOn(AccountActivity screen) {
        ArrayList<View> found = new ArrayList<>();
        screen.getWindow().getDecorView().findViewsWithText(found, REMIND, View.FIND_VIEWS_WITH_TEXT);
        // The switch is the first view whose text matches the label.
        return ((Switch) found.get(0)).isChecked();
    }

    private void remindersOn() {
        Usage.grant();
        // Grants usage access first, then turns reminders on directly.
        GameReminder.setEnabled(context, true);
    }

    /** Sky Run is on the device, from a download of this account. */
    private void installSky() throws Exception {
        // Enqueueing a job for sky records a download of it by this account before the package is
        // installed.
        JobState.enqueue(context, new Game(new JSONObject("{id:sky,title:'Sky Run',package:'" + SKY + "',files:[{role:apk,path:'sky.apk',bytes:1,url:'sky.apk',sha256:'"
                + "a".repeat(64) + "'}]}"), new URL("https://nexonapi.com/quest-v2/")));
        Usage.install(SKY);
    }

    private List<Notification> reminders() {
        Phone.runJob(72941);
        return shadowOf(context.getSystemService(NotificationManager.class)).getAllNotifications();
    }

    private static void later(Duration time) {
        ShadowSystemClock.advanceBy(time);
    }

    @Test
    public void remindersOpenUsageAccessUntilItIsGrantedAndReadOffOnceRevoked() {
        AccountActivity screen = account(null);
        Phone.click(screen, REMIND);
        Intent settings = shadowOf(screen).getNextStartedActivity();
        // Without usage access the tap opens the usage access settings for this app and leaves the
        // switch off.
        assertEquals(Settings.ACTION_USAGE_ACCESS_SETTINGS, settings.getAction());
        assertEquals("package:" + context.getPackageName(), settings.getDataString());
        assertFalse(switchedOn(screen));
        Usage.grant();
        Phone.click(screen, REMIND);
        // With access granted the tap starts no activity and a new screen shows the switch on.
        assertNull(shadowOf(screen).getNextStartedActivity());
        assertTrue(switchedOn(account(null)));
        Usage.revoke();
        // Once access is revoked a new screen reads the switch as off, though reminders were
        // turned on.
        assertFalse(switchedOn(account(null)));
    }

    @Test
    public void aShortFirstSessionRemindsTwoDaysLaterAndItsPlayStartsTheGame() throws Exception {
        installSky();
        remindersOn();
        GameReminder.launched(context, "sky", SKY, "Sky Run");
        Usage.play(SKY, 5);
        later(Duration.ofDays(1));
        // One day after a single five-minute session no reminder is due; a second day makes two,
        // and the reminder appears titled with the game.
        assertTrue(reminders().isEmpty());
        later(Duration.ofDays(1));
        Notification reminder = reminders().get(0);
        assertEquals("Sky Run", reminder.extras.getString(Notification.EXTRA_TITLE));
        // The reminder's intent opens the account screen, whose Play starts the Sky package.
        AccountActivity screen = account(shadowOf(reminder.contentIntent).getSavedIntent());
        Phone.click(screen, "Play");
        assertEquals(SKY, shadowOf(screen).getNextStartedActivity().getComponent().getPackageName());
    }

    @Test
    public void anotherAccountsReminderOffersNothing() throws Exception {
        installSky();
        Intent reminder = new Intent(context, AccountActivity.class).setAction("com.callalin.quest.REMINDER").putExtra("game", "sky");
        // Scope 1001 names another account than the signed-in one, so the screen offers no Play.
        assertFalse(Phone.text(account(reminder.putExtra("scope", "1001")).findViewById(android.R.id.content)).contains("Play"));
    }

    @Test
    public void aSecondSessionOrMoreThanThreeDaysGivesNoReminder() {
        remindersOn();
        GameReminder.launched(context, "moon", MOON, "Moon");
        Usage.play(MOON, 5);
        later(Duration.ofHours(36));
        GameReminder.launched(context, "sky", SKY, "Sky Run");
        Usage.play(SKY, 5);
        Usage.play(SKY, 5);
        later(Duration.ofHours(50));
        // Moon's one short session is 36 plus 50, so 86 hours old, past three days; Sky had two
        // sessions, so neither reminds.
        assertTrue(reminders().isEmpty());
    }

    @Test
    public void turningRemindersOffDropsWhatWasRecorded() {
        remindersOn();
        GameReminder.launched(context, "sky", SKY, "Sky Run");
        Usage.play(SKY, 5);
        AccountActivity screen = account(null);
        Phone.click(screen, REMIND);
        // Switching off drops the recorded launch and switching back on does not restore it, so
        // two days later nothing reminds.
        Phone.click(screen, REMIND);
        later(Duration.ofDays(2));
        assertTrue(reminders().isEmpty());
    }

    @Test
    public void theLogListsTheLastDayNewestFirst() throws Exception {
        LibraryTools.observe(context, new JSONArray("[{id:sky,title:'Sky Run',installed_version:1},{id:moon,title:Moon,installed_version:1}]"));
        LibraryTools.observe(context, new JSONArray("[{id:sky,title:'Sky Run',installed_version:1}]"));
        // The first two observations, where Moon leaves the list, fall 25 hours back, outside the
        // last 24 hours, so the log leaves them out.
        later(Duration.ofHours(25));
        LibraryTools.favorites(context, new JSONArray(), new JSONArray("[sky]"));
        LibraryTools.favorites(context, new JSONArray("[sky]"), new JSONArray());
        // A higher installed_version logs Updated; a missing one logs Uninstalled.
        LibraryTools.observe(context, new JSONArray("[{id:sky,title:'Sky Run',installed_version:2}]"));
        LibraryTools.observe(context, new JSONArray("[{id:sky,title:'Sky Run'}]"));
        // Each entry shows the game title and the current shadow time in the short date and time
        // format.
        String at = " · Sky Run · " + DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT).format(new Date(ShadowSystem.currentTimeMillis())) + "\n";
        String shown = Phone.text(account(null).findViewById(android.R.id.content));
        // Newest first: uninstalled, updated, unsaved, saved.
        assertEquals("Library log, last 24 hours\nUninstalled" + at + "Updated" + at + "Unsaved" + at + "Saved" + at,
                shown.substring(shown.indexOf("Library")));
    }

    @Test
    public void shortSessionIsAFirstSessionUnderTenMinutes() {
        // Minutes pair into resume and pause: 0 to 7 is a short first session; exactly 10 minutes
        // is not, nor a zero-length session, a resume with no pause or two sessions.
        assertTrue(session("a", 0, 7));
        assertFalse(session("b", 0, 10));
        assertFalse(session("c", 3, 3));
        assertFalse(session("d", 0));
        assertFalse(session("e", 0, 5, 8, 9));
    }

    private boolean session(String app, long... minutes) {
        UsageStatsManager stats = context.getSystemService(UsageStatsManager.class);
        for (int i = 0; i < minutes.length; i++)
            shadowOf(stats).addEvent(app, minutes[i] * 60_000, i % 2 == 0 ? UsageEvents.Event.ACTIVITY_RESUMED : UsageEvents.Event.ACTIVITY_PAUSED);
        return GameReminder.shortSession(stats.queryEvents(0, Long.MAX_VALUE), app);
    }
}
