/*
 * Drives the announcements inbox end to end under Robolectric against the host ApiServer, checking
 * the screen text, the NotificationManager shadow and the server's recorded state. Each test boots
 * the phone and clears the saved token, so it starts signed out, and settle runs after it. Server
 * messages come from the JSON data file named by the quest.data property; post appends to that
 * list and sends the full list back, so the file's own messages stay. Delivery is driven four
 * ways: running jobs 7431 and 7432 by id, a push through Device.push, direct calls to
 * AnnouncementJob, and HeadsetInboxService, whose backoff field is read by reflection.
 */
package com.callalin.quest;

import static com.callalin.quest.SessionTest.EMAIL;
import static com.callalin.quest.SessionTest.PASSWORD;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;

import com.google.firebase.messaging.FirebaseMessaging;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.stream.Collectors;

import host.ApiServer;
import host.Device;
import host.Phone;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.util.ReflectionHelpers;

/** The inbox signed in and out, its notifications from the job, its retry and push, and the headset's service. */
@RunWith(RobolectricTestRunner.class)
public class AnnouncementsTest {
    /**
     * Label of the account screen's background switch; the tests find and tap it by this text, and
     * it must not appear until Device.headset() is called.
     */
    private static final String SWITCH = "Background announcements on the headset";
    private final Context context = RuntimeEnvironment.getApplication();
    private final NotificationManager manager = context.getSystemService(NotificationManager.class);

    @Before
    public void boot() {
        Phone.boot();
        TokenStore.clear(context);
    }

    @After
    public void settle() throws Exception {
        Phone.settle();
    }

    /** Puts a message created now, naming the game if any, on the server, after those of its data file. */
    private static void post(long id, String title, String game) throws Exception {
        // The file is read again on every call, so the new message is added after the data file's
        // messages and the data command carries the whole list.
        JSONArray messages = new JSONObject(Files.readString(Path.of(System.getProperty("quest.data")))).getJSONArray("messages");
        // created is in seconds since the epoch; putOpt leaves game_id out when game is null, so
        // such a message names no game.
        messages.put(new JSONObject().put("id", id).put("title", title).put("body", "-").put("created", System.currentTimeMillis() / 1000).putOpt("game_id", game));
        ApiServer.command("data " + new JSONObject().put("messages", messages));
    }

    private List<String> notified() {
        // Titles of every notification the shadow holds; tests compare them as a list, so a second
        // delivery of one message would show as a second entry.
        return shadowOf(manager).getAllNotifications().stream()
                .map(shown -> shown.extras.getString(Notification.EXTRA_TITLE)).collect(Collectors.toList());
    }

    private static String shows(Activity activity, String text) {
        // Waits until the text appears, then returns the whole screen so the caller can check what
        // else is or is not on it.
        Phone.await(() -> Phone.text(activity.getWindow().getDecorView()).contains(text));
        return Phone.text(activity.getWindow().getDecorView());
    }

    private static void gone(Activity activity, String text) {
        Phone.await(() -> !Phone.text(activity.getWindow().getDecorView()).contains(text));
    }

    @Test
    public void signedOutInboxHidesAcrossRestartsAndClears() {
        MainActivity activity = SessionTest.launch(context);
        // While signed out the inbox has the welcome message but not the one the signed-in test
        // sees.
        assertFalse(shows(activity, "أهلًا بك في أطلس").contains("تجدد عضويتك قريبًا"));
        Phone.click(activity, "Hide");
        gone(activity, "ألعاب جديدة");
        // Hiding while signed out is kept on the device: a fresh launch does not bring the hidden
        // message back.
        activity = SessionTest.launch(context);
        assertFalse(shows(activity, "أهلًا بك في أطلس").contains("ألعاب جديدة"));
        // Clear all empties the inbox, and another fresh launch still shows it empty.
        Phone.click(activity, "Clear all");
        shows(activity, "No announcements.");
        shows(SessionTest.launch(context), "No announcements.");
    }

    @Test
    public void signedInInboxHidesThroughTheServerWhichHoldsThePushToken() throws Exception {
        MainActivity activity = SessionTest.launch(context);
        SessionTest.signIn(activity, EMAIL, PASSWORD, false, R.id.signin_submit);
        String screen = shows(activity, "تجدد عضويتك قريبًا");
        // The signed-in feed keeps the shared welcome message but not the greeting line checked
        // here.
        assertTrue(screen.contains("أهلًا بك في أطلس") && !screen.contains("مرحبًا لينا"));
        Phone.click(activity, "Hide");
        gone(activity, "تجدد عضويتك قريبًا");
        // One-slot array so the lambda can store the token; the Runnable::run executor runs the
        // listener on the thread that completes the task.
        String[] token = new String[1];
        FirebaseMessaging.getInstance().getToken().addOnSuccessListener(Runnable::run, value -> token[0] = value);
        // Hide goes through the server, and the wait ends only once the server holds a push entry;
        // it must map the signed-in account key 1003 to this device's token.
        Phone.await(() -> ApiServer.state().optJSONObject("push") != null);
        assertEquals(token[0], ApiServer.state().getJSONObject("push").getString("1003"));
    }

    @Test
    public void periodicJobNotifiesANewMessageOnceAndItOpensAnnouncementsOrTheNamedGame() throws Exception {
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        post(5, "عرض جديد", null);
        // The job picks up the message just posted; the test expects runJob to return false here.
        assertFalse(Phone.runJob(7431));
        assertEquals(List.of("عرض جديد"), notified());
        Notification shown = shadowOf(manager).getAllNotifications().get(0);
        // Cancelling the shown notification and running the job again must post nothing, so a
        // message is notified once even after the user dismisses it.
        manager.cancelAll();
        Phone.runJob(7431);
        assertEquals(List.of(), notified());
        // Hands the notification's saved intent to the running activity as a new intent, as
        // tapping the notice would.
        main.pause().newIntent(shadowOf(shown.contentIntent).getSavedIntent()).resume();
        shows(main.get(), "عرض جديد");
        // The content's scrolling child has moved down, so the notice opened the screen at the
        // announcements rather than at the top.
        Phone.await(() -> ((ViewGroup) main.get().findViewById(android.R.id.content)).getChildAt(0).getScrollY() > 0);
        // Signed in, a message that names a game brings that game's title to the top of the screen.
        SessionTest.signIn(main.get(), EMAIL, PASSWORD, false, R.id.signin_submit);
        // This message names tide-keeper, so its notice should bring that game's title to the top
        // instead.
        post(6, "لعبة اليوم", "tide-keeper");
        Phone.runJob(7431);
        // Notices from this job are tagged atlas: plus the message id and share id 7431, so
        // message 6's notice is fetched by that pair.
        main.pause().newIntent(shadowOf(shadowOf(manager).getNotification("atlas:6", 7431).contentIntent).getSavedIntent()).resume();
        Phone.await(() -> onTop(main.get(), "game:tide-keeper"));
    }

    /** The feed that "Clear all" asked for lands after the notice has rebuilt the screen, and leaves the notice's game to it. */
    @Test
    public void aNoticeOpenedRightAfterClearAllStillBringsItsGameToTheTop() throws Exception {
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        SessionTest.signIn(main.get(), EMAIL, PASSWORD, false, R.id.signin_submit);
        shows(main.get(), "Clear all");
        post(6, "لعبة اليوم", "tide-keeper");
        // The notice is made and its intent saved before Clear all; it is then opened right after
        // the click, while the reload that Clear all asked for is still due.
        Phone.runJob(7431);
        Intent notice = shadowOf(shadowOf(manager).getNotification("atlas:6", 7431).contentIntent).getSavedIntent();
        Phone.click(main.get(), "Clear all");
        main.pause().newIntent(notice).resume();
        Phone.await(() -> onTop(main.get(), "game:tide-keeper"));
    }

    /** Whether the view with the tag is shown with its top at the top of the screen's content. */
    private static boolean onTop(Activity activity, String tag) {
        View title = activity.getWindow().getDecorView().findViewWithTag(tag);
        if (title == null) return false;
        // Both positions are window coordinates, so equal y means the view's top sits at the top
        // of the content view whatever lies above it.
        int[] at = new int[2], top = new int[2];
        title.getLocationInWindow(at);
        activity.findViewById(android.R.id.content).getLocationInWindow(top);
        return at[1] == top[1];
    }

    @Test
    public void pushSyncDeliversAtOnceOrThroughTheRetry() throws Exception {
        SessionTest.launch(context);
        post(5, "A", null);
        // With the server up, a sync push delivers the message at once, with no job run.
        Device.push("inbox", "sync");
        assertEquals(List.of("A"), notified());
        ApiServer.command("data {\"down\":true}");
        post(6, "B", null);
        // With the server down the push delivers nothing, so B is left to job 7432, run once the
        // server is back.
        Device.push("inbox", "sync");
        assertEquals(List.of("A"), notified());
        ApiServer.command("data {\"down\":false}");
        assertFalse(Phone.runJob(7432));
        assertTrue(notified().contains("B"));
    }

    @Test
    public void backgroundInboxRunsOnlyOnAHeadsetUntilStopped() throws Exception {
        SessionTest.signIn(SessionTest.launch(context), EMAIL, PASSWORD, false, R.id.signin_submit);
        AccountActivity account = Robolectric.buildActivity(AccountActivity.class).setup().get();
        // Before Device.headset() the account screen offers no background switch.
        assertFalse(Phone.text(account.getWindow().getDecorView()).contains(SWITCH));
        Device.headset();
        post(5, "C", null);
        account = Robolectric.buildActivity(AccountActivity.class).setup().get();
        Phone.click(account, SWITCH);
        Phone.await(() -> notified().contains("C"));
        // The first action on the service's ongoing notification 7461 stops it, and the wait
        // checks that this notification is gone.
        shadowOf(manager).getNotification(7461).actions[0].actionIntent.send();
        Phone.await(() -> shadowOf(manager).getNotification(7461) == null);
        account = Robolectric.buildActivity(AccountActivity.class).setup().get();
        Phone.click(account, SWITCH);
        // Turning the switch on again starts the service; turning it off stops it and clears
        // notification 7461.
        Phone.await(() -> HeadsetInboxService.running(context));
        Phone.click(account, SWITCH);
        Phone.await(() -> shadowOf(manager).getNotification(7461) == null);
    }

    @Test
    public void deliveryKeepsToTheAccountAndAboveTheClearedId() throws Exception {
        AnnouncementJob.schedule(context);
        long now = System.currentTimeMillis() / 1000;
        JSONArray messages = new JSONArray();
        // Messages go in with ids 3, 2 and 1, all created now.
        for (int id = 3; id > 0; id--) messages.put(new JSONObject().put("id", id).put("title", "m" + id).put("created", now));
        // Messages delivered for account 1002 show nothing while signed out, where the account key
        // is the empty string.
        AnnouncementJob.deliver(context, "1002", messages);
        assertEquals(List.of(), notified());
        // Clearing through id 2 for the signed-out account leaves only ids above 2, so of 3, 2 and
        // 1 only m3 is notified.
        AnnouncementJob.clearThrough(context, "", 2);
        AnnouncementJob.deliver(context, "", messages);
        assertEquals(List.of("m3"), notified());
    }

    @Test
    public void servicePollBacksOffAndEndsOnRejection() throws Exception {
        SessionTest.signIn(SessionTest.launch(context), EMAIL, PASSWORD, false, R.id.signin_submit);
        Device.headset();
        // The server is down before the service starts, so its first poll fails and the wait sees
        // a delay of 30 seconds.
        ApiServer.command("data {\"down\":true}");
        HeadsetInboxService.setEnabled(context, true);
        ServiceController<HeadsetInboxService> controller = Robolectric.buildService(HeadsetInboxService.class,
                shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()).create().startCommand(0, 1);
        HeadsetInboxService service = controller.get();
        Phone.await(() -> ReflectionHelpers.<Integer>getField(service, "delaySeconds") == 30);
        // Each failed poll doubles the delay up to a cap: 30 to 60, then 120, then 120 again; once
        // the server is back one successful poll sets it to 15.
        for (int seconds : new int[] {60, 120, 120, 15}) {
            if (seconds == 15) ApiServer.command("data {\"down\":false}");
            ReflectionHelpers.callInstanceMethod(service, "poll");
            assertEquals(seconds, (int) ReflectionHelpers.getField(service, "delaySeconds"));
        }
        // After the server reset the next poll is refused; the service stops itself and its
        // setting reads off.
        ApiServer.command("reset");
        ReflectionHelpers.callInstanceMethod(service, "poll");
        assertTrue(shadowOf(service).isStoppedBySelf() && !HeadsetInboxService.enabled(context));
        controller.destroy();
    }
}
