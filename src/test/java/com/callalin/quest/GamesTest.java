/*
 * Runs the launcher's game list signed in against the host ApiServer and Installer, reading the
 * screen as text and checking started intents, notifications and the requests and events the
 * server recorded. Each test boots the phone, clears the token, turns install permission off,
 * signs in and waits for the catalog. tap and find walk the view tree for text views with an exact
 * label, fileRequests counts file downloads in the server's request log, and started takes the
 * next activity the app launched.
 */
package com.callalin.quest;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import host.ApiServer;
import host.Installer;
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

/** Games and downloads from the launcher: browse, download, install, manage, play, watch, favourites. */
@RunWith(RobolectricTestRunner.class)
public class GamesTest {
    private final Context context = RuntimeEnvironment.getApplication();
    private MainActivity main;

    @Before
    public void signIn() {
        Phone.boot();
        TokenStore.clear(context);
        // Robolectric keeps this across tests; a new device has it off.
        shadowOf(context.getPackageManager()).setCanRequestPackageInstalls(false);
        main = SessionTest.launch(context);
        SessionTest.signIn(main, SessionTest.EMAIL, SessionTest.PASSWORD, false, R.id.signin_submit);
        // The first catalog title on screen shows the list has loaded before a test begins.
        Phone.await(() -> screen().contains("Orbit Runner"));
    }

    @After
    public void settle() throws Exception {
        Phone.settle();
    }

    private String screen() {
        return Phone.text(main.getWindow().getDecorView());
    }

    /** Taps the nth shown button with this label. */
    private void tap(String label, int nth) {
        List<View> found = new ArrayList<>();
        find(main.getWindow().getDecorView(), label, found);
        // found.get throws when fewer than nth plus one views carry the label.
        found.get(nth).performClick();
    }

    private static void find(View view, String label, List<View> found) {
        // Visits views depth first in child order, so nth counts matches in that order.
        if (view instanceof TextView && label.contentEquals(((TextView) view).getText())) found.add(view);
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) find(((ViewGroup) view).getChildAt(i), label, found);
    }

    private int fileRequests() {
        // Counts /games/ in the request log by splitting on it: two such paths give three pieces,
        // so 2.
        return ApiServer.state().optJSONArray("requests").toString().split("/games/").length - 1;
    }

    private Intent started() {
        // Each call takes the next started activity off the shadow's queue, so two calls return
        // two different launches.
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    @Test
    public void browseDownloadConfirmAndPlay() throws Exception {
        // A card reads title, genre, size and lock state, description, install state and its
        // action; the locked game offers only the favourite star.
        assertTrue(screen().contains("Orbit Runner\nAction · 8.5 kB · Unlocked\nRace a courier ship around a ring of moons.\nNot installed\nDownload"));
        assertTrue(screen().contains("Ember Peak\nAdventure · 734 MB · Locked\nClimb a waking volcano.\nNot installed\n☆"));
        // Install permission is allowed before the download, unlike the next test, so the finished
        // file goes to the ready notice.
        shadowOf(context.getPackageManager()).setCanRequestPackageInstalls(true);
        Phone.click(main, "Download");
        // While running, the card shows percent, speed and seconds left with a Pause button.
        Phone.await(() -> screen().matches("(?s).*Orbit Runner\n.*\n\\d+% · [\\d.]+ kB/s · \\d+ s left\nPause.*"));
        NotificationManager notices = context.getSystemService(NotificationManager.class);
        // The notice id is derived from the first job's request, so the test finds the notice
        // without knowing the number.
        int id = InstallReceiver.notificationId(JobState.list(context).getJSONObject(0).getString("request"));
        Phone.await(() -> shadowOf(notices).getNotification(id) != null);
        Notification ready = shadowOf(notices).getNotification(id);
        assertEquals("Orbit Runner is ready to install", shadowOf(ready).getContentTitle());
        // Sending the content intent starts ConfirmActivity, which is built from that started
        // intent; the installer double then accepts.
        ready.contentIntent.send();
        Robolectric.buildActivity(ConfirmActivity.class, started()).setup();
        Installer.confirm(true);
        Phone.await(() -> screen().contains("Installed; you can play the game now."));
        assertTrue(screen().contains("Installed, version 3\nPlay"));
        Phone.click(main, "Play");
        // Play launches the game's own Play activity, and the server then records a completed
        // event.
        assertEquals("com.example.orbitrunner.Play", started().getComponent().getClassName());
        Phone.await(() -> ApiServer.state().optJSONObject("events").toString().contains("\"kind\":\"completed\""));
        // An event left queued is sent when the app starts again.
        context.getSharedPreferences("game-events-1003", 0).edit().putString("left", new JSONObject().put("event_id", "left")
                .put("account", "1003").put("game_id", "tide-keeper").put("kind", "completed").toString()).commit();
        // The event stored under account 1003's preferences is sent on the next launch.
        SessionTest.launch(context);
        Phone.await(() -> ApiServer.state().optJSONObject("events").has("left"));
        // A game locked to the account shows the size that the catalog advertises for it.
        TokenStore.clear(context);
        main = SessionTest.launch(context);
        SessionTest.signIn(main, "omar@example.com", "omar-quest-password-1", false, R.id.signin_submit);
        Phone.await(() -> screen().contains("Tide Keeper\nPuzzle · "));
        // A size of 0 B would mean the locked game showed no size.
        assertFalse(screen().contains(" · 0 B · "));
    }

    @Test
    public void pauseResumeContinueAndCancelledConfirmation() throws Exception {
        Phone.click(main, "Download");
        // Waits for 1 to 99 percent so Pause interrupts a partial file.
        Phone.await(() -> screen().matches("(?s).*\n[1-9]\\d?%.*"));
        Phone.click(main, "Pause");
        Phone.await(() -> screen().contains("Resume"));
        Phone.click(main, "Resume");
        // With installs still not allowed, the finished download shows Continue.
        Phone.await(() -> screen().contains("Continue"));
        // After Resume the server saw a ranged request starting past byte 0, so the download went
        // on from the partial file.
        assertTrue(ApiServer.state().getJSONArray("requests").toString().matches(".*\"range\":\"bytes=[1-9]\\d*-\".*"));
        int downloads = fileRequests();
        Phone.click(main, "Continue");
        // Continue without install permission opens the unknown-sources settings for this app's
        // package.
        Intent settings = started();
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, settings.getAction());
        assertEquals("package:com.callalin.quest", settings.getDataString());
        shadowOf(context.getPackageManager()).setCanRequestPackageInstalls(true);
        Phone.click(main, "Continue");
        Phone.await(() -> screen().contains("Confirm install"));
        // Continuing once permission is given reuses the file: no new file request reached the
        // server.
        assertEquals(downloads, fileRequests());
        Phone.click(main, "Confirm install");
        Robolectric.buildActivity(ConfirmActivity.class, started()).setup();
        Installer.confirm(false);
        // The installer double cancels, and the card keeps the file at 100% with Retry.
        Phone.await(() -> screen().contains("The install didn't finish or was canceled; the file is kept for a retry.\n100%\nRetry"));
    }

    @Test
    public void parallelLimitFirstRemoveAndClearAll() throws Exception {
        Phone.click(main, "Downloads at once: no limit");
        Phone.click(main, "Download");
        Phone.click(main, "Download");
        Phone.click(main, "First");
        // Two Continue buttons split the text into three parts, so both downloads have finished.
        Phone.await(() -> screen().split("\nContinue").length == 3);
        String requests = ApiServer.state().getJSONArray("requests").toString();
        // Every tide-keeper.apk request comes before the first orbit-runner.apk request, so after
        // First Tide Keeper's file was fetched ahead of Orbit Runner's.
        assertTrue(requests.lastIndexOf("tide-keeper.apk") < requests.indexOf("orbit-runner.apk"));
        File tide = new File(context.getFilesDir(), "downloads/tide-keeper");
        // Tide Keeper's download folder under the app's files holds one file until Remove empties
        // it.
        assertEquals(1, tide.list().length);
        Phone.click(main, "Remove");
        Phone.await(() -> !screen().contains("Tide Keeper\nDownload complete"));
        assertEquals(0, tide.list().length);
        Phone.click(main, "Clear all");
        // Clear all removes the one job left and reports the counts.
        Phone.await(() -> screen().contains("Removed 1, couldn't remove 0"));
        assertTrue(JobState.list(context).length() == 0);
    }

    @Test
    public void serverAndIntegrityFailuresShowTheirMessages() throws Exception {
        // With files_offline the file server refuses, and the card shows the server message.
        ApiServer.command("data {\"files_offline\":true}");
        Phone.click(main, "Download");
        Phone.await(() -> screen().contains("The download server is unavailable right now. Try later."));
        JSONArray games = new JSONObject(Files.readString(Path.of(System.getProperty("quest.data")))).getJSONArray("games");
        // Changing the digest of the first game's first file makes the bytes fetched on Retry fail
        // the check.
        games.getJSONObject(0).getJSONArray("files").getJSONObject(0).put("sha256", "ab".repeat(32));
        ApiServer.command("data " + new JSONObject().put("files_offline", false).put("games", games));
        Phone.click(main, "Retry");
        Phone.await(() -> screen().contains("The file failed the integrity check. Download it again."));
    }

    @Test
    public void gameplayAndFavourites() throws Exception {
        tap("Gameplay", 0);
        // The first Gameplay link is the API's own mp4, passed on in the url extra.
        assertEquals("https://nexonapi.com/quest-v2/videos/orbit-runner.mp4", started().getStringExtra("url"));
        tap("Gameplay", 1);
        Intent player = started();
        assertEquals(GamePlayerActivity.class.getName(), player.getComponent().getClassName());
        // The second is a YouTube link, opened in GamePlayerActivity with the game's title.
        assertEquals("https://www.youtube.com/watch?v=q3Xr7LmN2pA", player.getStringExtra("url"));
        assertEquals("Tide Keeper", player.getStringExtra("title"));
        // Leaving the player for another app and coming back plays the page again.
        GamePlayerActivity shown = Robolectric.buildActivity(GamePlayerActivity.class, player).setup().pause().resume().get();
        // The WebView is the first child of the content view's first child.
        WebView web = (WebView) ((ViewGroup) ((ViewGroup) shown.findViewById(android.R.id.content)).getChildAt(0)).getChildAt(0);
        // Pausing and resuming the activity reaches the WebView, so the page plays again on
        // return.
        assertTrue(shadowOf(web).wasOnPauseCalled() && shadowOf(web).wasOnResumeCalled());
        Phone.click(main, "☆");
        Phone.click(main, "★");
        // Starring then unstarring adds two log entries, the save at index 0.
        JSONArray log = LibraryTools.history(context);
        assertEquals("saved Orbit Runner, unsaved Orbit Runner", log.getJSONObject(0).getString("kind") + " " + log.getJSONObject(0).getString("title")
                + ", " + log.getJSONObject(1).getString("kind") + " " + log.getJSONObject(1).getString("title"));
    }
}
