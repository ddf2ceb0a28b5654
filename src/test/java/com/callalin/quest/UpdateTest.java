/*
 * Exercises the app's self-update with Robolectric. Each test signs in on the launcher through
 * SessionTest.signIn, waits for the release check's text, then taps buttons in the update section.
 * It hands out download bytes through host.Downloads and answers the install through
 * host.Installer, so progress and confirmation happen only when the test asks. ApiServer.command
 * with data merges keys into the API server's data to change the advertised release. The last
 * tests call private AppUpdater methods by reflection, and feed AppUpdater.result hand-made
 * intents, to check release validation, failure messages, stale result filtering and signer
 * matching.
 */
package com.callalin.quest;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.DownloadManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageInstaller;
import android.content.pm.Signature;
import android.content.pm.SigningInfo;
import android.os.Looper;
import android.provider.Settings;
import android.view.ViewGroup;
import android.widget.ScrollView;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Method;
import java.time.Duration;

import host.ApiServer;
import host.Downloads;
import host.Installer;
import host.Phone;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadow.api.Shadow;

/** The app's self-update from MainActivity's App update section, and the rules it rests on. */
@RunWith(RobolectricTestRunner.class)
public class UpdateTest {
    /**
     * Deliberately left open. Callers close the url string and the object themselves, appending
     * .apk or -other.apk and sometimes further keys such as sha256.
     */
    private static final String RELEASE = "{\"version_code\": 2, \"version_name\": \"2.0\", \"url\": \"https://nexonapi.com/quest-app-2.0";
    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * Kept for the whole test so that pause, resume and newIntent reach the same activity that
     * open built.
     */
    private ActivityController<MainActivity> controller;

    @Before
    public void boot() throws Exception {
        Phone.boot();
        TokenStore.clear(context);
    }

    @After
    public void settle() throws Exception {
        Phone.settle();
    }

    private String screen() {
        return Phone.text(controller.get().getWindow().getDecorView());
    }

    /** Signs in on the launcher and waits for the check's release. */
    private void open(String latest) {
        controller = Robolectric.buildActivity(MainActivity.class,
                context.getPackageManager().getLaunchIntentForPackage(context.getPackageName())).setup();
        SessionTest.signIn(controller.get(), SessionTest.EMAIL, SessionTest.PASSWORD, false, R.id.signin_submit);
        // The check's result appears on the signed-in screen, so waiting for its text also waits
        // for the release request to finish.
        waitFor(latest);
    }

    /** Waits a second at a time, as the user watching the section does. */
    private void waitFor(String text) {
        Phone.await(() -> {
            // Each poll advances the main looper by one second of Robolectric time, letting
            // delayed UI work such as progress refreshes run.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
            return screen().contains(text);
        });
    }

    private Notification notice(int id) {
        // Polls until a notification with this id is posted, then reads it again to return it.
        Phone.await(() -> shadowOf(context.getSystemService(NotificationManager.class)).getNotification(id) != null);
        return shadowOf(context.getSystemService(NotificationManager.class)).getNotification(id);
    }

    private static int size() {
        // Size of the release APK in the quest.update folder. ApiServer reports the same size as
        // the release's bytes when the data gives none.
        return (int) new File(System.getProperty("quest.update"), "quest-app-2.0.apk").length();
    }

    @Test
    public void updateDownloadsVerifiesAndInstallsThroughTheConfirmation() throws Exception {
        // Granting the unknown-sources permission up front lets the flow go straight from download
        // to confirmation.
        shadowOf(context.getPackageManager()).setCanRequestPackageInstalls(true);
        open("Latest version: 2.0");
        assertTrue(screen().contains("Current version: 1.0"));
        Phone.click(controller.get(), "Update");
        // 0% shows before the test lets any bytes through with Downloads.run.
        waitFor("Downloading the app update… 0%");
        // (size + 1) / 2 rounds up; for example, a 1001-byte file gives 501, which must show as
        // 50%.
        Downloads.run((size() + 1) / 2);
        waitFor("Downloading the app update… 50%");
        // Integer.MAX_VALUE lets all remaining bytes through at once.
        Downloads.run(Integer.MAX_VALUE);
        Notification ready = notice(AppUpdater.NOTICE);
        assertEquals("NEXON ATLAS update ready", ready.extras.getString(Notification.EXTRA_TITLE));
        waitFor("Confirm install");
        // The ready notice's content intent, read back through its shadow, opens
        // AppUpdateConfirmActivity; Installer.confirm(true) then accepts the install.
        Robolectric.buildActivity(AppUpdateConfirmActivity.class, shadowOf(ready.contentIntent).getSavedIntent()).setup();
        Installer.confirm(true);
        // Pausing and resuming makes the section read the installed version and status again.
        controller.pause().resume();
        waitFor("Current version: 2.0");
        assertTrue(screen().contains("The app is up to date."));
        // The notice after a finished install uses id 503, separate from AppUpdater.NOTICE.
        assertEquals("The app has been updated.", notice(503).extras.getString(Notification.EXTRA_TITLE));
    }

    @Test
    public void withoutPermissionItStopsThenInstallsWithoutASecondDownload() throws Exception {
        open("Latest version: 2.0");
        Phone.click(controller.get(), "Update");
        waitFor("0%");
        Downloads.run(Integer.MAX_VALUE);
        // Without the install permission, a finished download stops at this prompt instead of the
        // confirmation.
        waitFor("Allow installs, then tap Install update.");
        Phone.click(controller.get(), "Allow install");
        Intent settings = shadowOf(controller.get()).getNextStartedActivity();
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, settings.getAction());
        // Allow install opens the unknown-sources settings page for this package alone, identified
        // by a package: URI.
        assertEquals("package:" + context.getPackageName(), settings.getDataString());
        shadowOf(context.getPackageManager()).setCanRequestPackageInstalls(true);
        // Resuming after the permission is granted lets the section offer Install update.
        controller.pause().resume();
        Phone.click(controller.get(), "Install update");
        waitFor("Confirm install");
        // Exactly one DownloadManager request for the whole test, so installing after the
        // permission reused the file already downloaded.
        assertEquals(1, shadowOf(context.getSystemService(DownloadManager.class)).getRequestCount());
        Phone.click(controller.get(), "Confirm install");
        // Confirm install starts AppUpdateConfirmActivity rather than installing directly.
        assertEquals(AppUpdateConfirmActivity.class.getName(), shadowOf(controller.get()).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void releaseNotMatchingItsHashOrSignedByAnotherKeyFails() throws Exception {
        shadowOf(context.getPackageManager()).setCanRequestPackageInstalls(true);
        // Overrides the release's sha256 with a digest the APK cannot have, so the download
        // completes and then fails verification.
        ApiServer.command("data {\"release\": " + RELEASE + ".apk\", \"sha256\": \"" + "0".repeat(64) + "\"}}");
        open("Latest version: 2.0");
        Phone.click(controller.get(), "Update");
        waitFor("0%");
        Downloads.run(Integer.MAX_VALUE);
        waitFor("Couldn't prepare or verify the update. Try again.");
        // This release object replaces the previous one and has no sha256, so ApiServer computes
        // the real digest of the -other APK. The file passes the hash check and must fail on its
        // signer instead.
        ApiServer.command("data {\"release\": " + RELEASE + "-other.apk\"}}");
        Phone.click(controller.get(), "Try again");
        waitFor("0%");
        Downloads.run(Integer.MAX_VALUE);
        waitFor("Couldn't prepare or verify the update. Try again.");
    }

    /**
     * The h200dp qualifier makes a 200dp-tall screen, so the section sits below the fold and the
     * scroll check can tell that the notice's intent scrolled to it.
     */
    @Test
    @Config(qualifiers = "h200dp")
    public void spaceFailureIsNotifiedAndItsNoticeOpensTheSection() throws Exception {
        // With space set to 1000, a run of a single byte is already enough to end in the space
        // failure.
        Downloads.space = 1000;
        open("Latest version: 2.0");
        Phone.click(controller.get(), "Update");
        waitFor("0%");
        Downloads.run(1);
        String message = "Not enough space for the update. Free up space and try again.";
        Notification failed = notice(AppUpdater.NOTICE);
        assertEquals(message, failed.extras.getString(Notification.EXTRA_TEXT));
        // The content view's first child is the screen's ScrollView, captured before the new
        // intent arrives.
        ScrollView scroll = (ScrollView) ((ViewGroup) controller.get().findViewById(android.R.id.content)).getChildAt(0);
        // Delivers the notice's saved intent to the running activity as a new intent, which must
        // show the message and scroll down to it.
        controller.newIntent(shadowOf(failed.contentIntent).getSavedIntent());
        waitFor(message);
        assertTrue(scroll.getScrollY() > 0);
    }

    @Test
    public void releaseNotNewerShowsTheAppCurrent() {
        // Version code 1 equals the installed 1.0, so the release does not count as newer.
        ApiServer.command("data {\"release\": {\"version_code\": 1, \"version_name\": \"1.0\", \"url\": \"https://nexonapi.com/quest-app-2.0.apk\"}}");
        open("The app is up to date.");
        // Matching the label between newlines looks for the Update button on its own, not the word
        // inside other text.
        assertFalse(screen().contains("\nUpdate\n"));
    }

    @Test
    public void appReleaseTakesOnlyAPlainNexonApk() throws Exception {
        // A release that passes. Each change below replaces one key on a copy of it, and the
        // constructor must throw IOException.
        JSONObject good = new JSONObject(RELEASE + ".apk\"}").put("bytes", 9).put("sha256", "a".repeat(64));
        assertEquals(2, new AppRelease(good).code);
        // Refused in turn: version code 0; 134,217,729 bytes, one more than 128 MiB; an upper-case
        // digest; a name with a space; plain http; another host; an explicit port; user info; a
        // query; and a path in a subfolder.
        String[][] changes = {{"version_code", "0"}, {"bytes", "134217729"}, {"sha256", "A".repeat(64)}, {"version_name", "2 0"},
                {"url", "http://nexonapi.com/quest-app-2.apk"}, {"url", "https://example.com/quest-app-2.apk"},
                {"url", "https://nexonapi.com:8443/quest-app-2.apk"}, {"url", "https://u@nexonapi.com/quest-app-2.apk"},
                {"url", "https://nexonapi.com/quest-app-2.apk?v=2"}, {"url", "https://nexonapi.com/quest-v2/quest-app-2.apk"}};
        for (String[] change : changes) {
            try {
                new AppRelease(new JSONObject(good.toString()).put(change[0], change[1]));
                fail(change[1]);
            } catch (IOException refused) { }
        }
    }

    @Test
    public void downloadFailuresSayWhatWentWrong() throws Exception {
        // downloadFailureMessage is private and static, so it is invoked by reflection with a null
        // target; it returns a string that ui.text resolves to the shown text.
        Method message = AppUpdater.class.getDeclaredMethod("downloadFailureMessage", int.class);
        message.setAccessible(true);
        UiLanguage ui = new UiLanguage(context);
        // 1000 to 1008 are DownloadManager's ERROR_ codes. Unknown (1000) reads as didn't finish;
        // file error (1001) and device not found (1007) as couldn't save; insufficient space
        // (1006) as space; HTTP data error (1004) and cannot resume (1008) as cut off; unhandled
        // HTTP code (1002), too many redirects (1005) and HTTP status 503 as server.
        String[][] reasons = {{"1001", "Couldn't save"}, {"1007", "Couldn't save"}, {"1006", "Not enough space"}, {"1004", "cut off"},
                {"1008", "cut off"}, {"1002", "server"}, {"1005", "server"}, {"503", "server"}, {"1000", "didn't finish"}};
        for (String[] reason : reasons)
            assertTrue(reason[0], ui.text((String) message.invoke(null, Integer.parseInt(reason[0]))).contains(reason[1]));
    }

    @Test
    public void staleAndForeignInstallResultsAreDropped() {
        SharedPreferences prefs = AppUpdater.prefs(context);
        // Puts the stored state mid-install for request r1 and session 7; commit writes
        // synchronously, so result sees it.
        prefs.edit().putString("status", "installing").putString("request", "r1").putInt("session", 7).commit();
        Intent success = new Intent().putExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_SUCCESS);
        // A result applies only when both its request and its session id match. Request r0,
        // session 6 and a missing session id are each ignored.
        AppUpdater.result(context, new Intent(success).putExtra("request", "r0").putExtra(PackageInstaller.EXTRA_SESSION_ID, 7));
        AppUpdater.result(context, new Intent(success).putExtra("request", "r1").putExtra(PackageInstaller.EXTRA_SESSION_ID, 6));
        AppUpdater.result(context, new Intent(success).putExtra("request", "r1"));
        assertEquals("installing", prefs.getString("status", ""));
        AppUpdater.result(context, new Intent(success).putExtra("request", "r1").putExtra(PackageInstaller.EXTRA_SESSION_ID, 7));
        assertEquals("current", prefs.getString("status", ""));
        // Once the status is current, a later result for the same request, here with no status at
        // all, no longer changes it.
        AppUpdater.result(context, new Intent().putExtra("request", "r1").putExtra(PackageInstaller.EXTRA_SESSION_ID, 7));
        assertEquals("current", prefs.getString("status", ""));
    }

    @Test
    public void anUpdateNeedsExactlyTheInstalledSigners() throws Exception {
        Method same = AppUpdater.class.getDeclaredMethod("sameSigner", PackageInfo.class, PackageInfo.class);
        same.setAccessible(true);
        Signature a = new Signature(new byte[] {1}), b = new Signature(new byte[] {2});
        // Order does not matter, but the signer sets must be equal. A subset, a superset, two
        // empty sets and a PackageInfo without signingInfo all fail.
        assertEquals(true, same.invoke(null, signed(a, b), signed(b, a)));
        assertEquals(false, same.invoke(null, signed(a), signed(a, b)));
        assertEquals(false, same.invoke(null, signed(a, b), signed(a)));
        assertEquals(false, same.invoke(null, signed(), signed()));
        assertEquals(false, same.invoke(null, new PackageInfo(), signed(a)));
    }

    private static PackageInfo signed(Signature... signers) {
        PackageInfo info = new PackageInfo();
        // SigningInfo offers no public way to set signatures, so an instance is made through
        // Shadow and filled through its shadow.
        info.signingInfo = Shadow.newInstanceOf(SigningInfo.class);
        shadowOf(info.signingInfo).setSignatures(signers);
        return info;
    }
}
