/*
 * Runs an in-app self-update. It fetches a release description from the server, downloads the
 * package with the system DownloadManager, and checks its size, SHA-256 and signer against the
 * installed app. It then streams the package into a PackageInstaller session. Progress lives in a
 * private SharedPreferences file as a status string plus keys such as "download", "candidate",
 * "file", "session" and "request", and each step rereads them to decide whether it still applies.
 * start enqueues the download, state and process poll it and advance it, result handles the
 * installer broadcast, and confirm reopens the system confirmation screen held in the static
 * confirmation field.
 */
package com.callalin.quest;

import android.app.Activity;
import android.app.DownloadManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageInstaller;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.util.Base64;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONObject;

final class AppUpdater {
    /**
     * Action set on the launch intent that the download-failure notification opens.
     */
    static final String OPEN_UPDATE = "com.callalin.quest.APP_UPDATE";
    static final String CHANNEL = "quest-app-updates";
    /**
     * Used as the id of every update notification and as the request code of their activity
     * PendingIntents, so a newer notice replaces the older one and a single cancel(NOTICE) clears
     * it.
     */
    static final int NOTICE = 502;
    /**
     * The system user-action intent from the last STATUS_PENDING_USER_ACTION broadcast. It is
     * volatile because result writes it and confirm reads it on other threads. It exists only in
     * memory, so after the process restarts it is null and confirm falls back to rerunning
     * process.
     */
    static volatile Intent confirmation;
    /**
     * A single thread, so verification and installer writes never overlap and never block the
     * caller.
     */
    private static final ExecutorService work = Executors.newSingleThreadExecutor();
    /**
     * True from the moment a process pass is queued until that pass finishes. A second process
     * call that arrives meanwhile is dropped rather than queued.
     */
    private static final AtomicBoolean processing = new AtomicBoolean();

    static SharedPreferences prefs(Context context) { return context.getSharedPreferences("app-update", Context.MODE_PRIVATE); }

    /**
     * getLongVersionCode combines the major and minor version codes, which is the same scale as
     * the release "code" it is compared with.
     */
    static long currentCode(Context context) throws Exception {
        PackageInfo info = context.getPackageManager()
                .getPackageInfo(context.getPackageName(), 0);
        return info.getLongVersionCode();
    }

    /**
     * Callers without a stored account get the public release. Signed-in callers first try the
     * per-account release with authentication and fall back to the public one only on 401 or 404.
     * Any other failure propagates to the caller.
     */
    private static JSONObject releaseFor(Context context) throws Exception {
        boolean signed = !JobState.account(context).isEmpty();
        if (!signed) return QuestApi.request(context, "app-release", null, false);
        try {
            return QuestApi.request(context, "my-app-release", null, true);
        } catch (QuestApi.Failure error) {
            if (error.status != 401 && error.status != 404) throw error;
            return QuestApi.request(context, "app-release", null, false);
        }
    }

    /**
     * The AppRelease is built only to validate the payload. If its constructor throws, "latest"
     * keeps its previous value and the exception reaches the caller.
     */
    static JSONObject check(Context context) throws Exception {
        JSONObject payload = releaseFor(context);
        new AppRelease(payload);
        prefs(context).edit().putString("latest", payload.toString()).commit();
        return state(context);
    }

    /**
     * When nothing has been stored yet, an empty object is parsed. Whether AppRelease accepts it
     * is up to that class, and state catches any exception.
     */
    private static AppRelease latest(Context context) throws Exception {
        return new AppRelease(new JSONObject(prefs(context).getString("latest", "{}")));
    }

    /**
     * commit rather than apply, so a state call made right afterwards already sees the new status.
     */
    private static void status(Context context, String value, String detail) {
        prefs(context).edit().putString("status", value).putString("detail", detail).commit();
    }

    /**
     * Turns DownloadManager's COLUMN_REASON into a user message. For HTTP failures the reason
     * holds the raw HTTP status, which the default branch groups as 400–599.
     */
    private static String downloadFailureMessage(int reason) {
        switch (reason) {
            case DownloadManager.ERROR_FILE_ERROR:
            case DownloadManager.ERROR_DEVICE_NOT_FOUND:
                return "تعذّر حفظ ملف التحديث. تحقّق من مساحة التخزين وأعد المحاولة.";
            case DownloadManager.ERROR_INSUFFICIENT_SPACE:
                return "المساحة ما تكفي لتنزيل التحديث. فرّغ مساحة وأعد المحاولة.";
            case DownloadManager.ERROR_HTTP_DATA_ERROR:
            case DownloadManager.ERROR_CANNOT_RESUME:
                return "انقطع تنزيل التحديث. تحقّق من الاتصال وأعد المحاولة.";
            case DownloadManager.ERROR_UNHANDLED_HTTP_CODE:
            case DownloadManager.ERROR_TOO_MANY_REDIRECTS:
                return "خادم التحديث ما قدر يكمّل التنزيل. أعد المحاولة بعد قليل.";
            default:
                // Reasons in 400–599 are treated as server errors. The ERROR_UNKNOWN that this class
                // passes when the download row is missing gets the generic message.
                return reason >= 400 && reason < 600 ? "خادم التحديث ما قدر يكمّل التنزيل. أعد المحاولة بعد قليل." : "ما اكتمل تنزيل التحديث؛ تقدر تعيد المحاولة.";
        }
    }

    /**
     * Shares the class lock with start. It returns early when the reported id is not the current
     * download or the status has left downloading/verifying. Because of that, a failure seen by
     * both state and process is recorded and notified only once.
     */
    private static synchronized void downloadFailed(Context context, long id, int reason) {
        SharedPreferences p = prefs(context);
        String value = p.getString("status", "");
        // The default -2 differs from the -1 default that state and process use when reading the
        // id. A missing "download" key therefore never matches a lookup made with -1.
        if (p.getLong("download", -2) != id || !Arrays.asList("downloading", "verifying").contains(value)) return;
        String detail = downloadFailureMessage(reason);
        status(context, "failed", detail);
        NotificationManager manager = context.getSystemService(NotificationManager.class);
        if (manager == null || !manager.areNotificationsEnabled()) return;
        Intent target = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        if (target == null) return;
        // CLEAR_TOP brings an existing task's activity forward instead of stacking a new copy.
        target.setAction(OPEN_UPDATE).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        PendingIntent opened = PendingIntent.getActivity(context, NOTICE, target, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
        UiLanguage ui = new UiLanguage(context);
        String title = ui.text("تعذّر تنزيل تحديث NEXON ATLAS");
        try {
            // The title gets the candidate's name when it parses. Otherwise the title is used
            // without a version name.
            title += " " + new AppRelease(new JSONObject(p.getString("candidate", "{}"))).name;
        } catch (Exception ignored) {}
        String message = ui.text(detail);
        // Creating a channel whose id already exists does not add a second channel, so calling
        // this on every failure is harmless.
        manager.createNotificationChannel(new NotificationChannel(CHANNEL, ui.text("تحديث تطبيق NEXON"), NotificationManager.IMPORTANCE_DEFAULT));
        try {
            // A SecurityException from notify is swallowed. The failure is already stored in prefs
            // by then.
            manager.notify(NOTICE, new Notification.Builder(context, CHANNEL)
                    .setSmallIcon(R.drawable.ic_quest).setContentTitle(title).setContentText(message).setStyle(new Notification.BigTextStyle().bigText(message)).setContentIntent(opened).setOnlyAlertOnce(true).setAutoCancel(true).build());
        } catch (SecurityException ignored) {}
    }

    /**
     * Covers an install that finished without its result being recorded. If the status is still
     * installing or confirmation and the installed code has reached the candidate's version_code,
     * the update is marked done. For example, candidate 42 with installed 42 becomes "current",
     * while installed 41 leaves the status alone. Parse errors also leave it alone.
     */
    static void reconcileInstalledUpdate(Context context) {
        SharedPreferences p = prefs(context);
        String value = p.getString("status", "");
        if (!value.equals("installing") && !value.equals("confirmation")) return;
        try {
            if (new JSONObject(p.getString("candidate", "{}")).getLong("version_code") <= currentCode(context)) {
                confirmation = null;
                status(context, "current", "تم تحديث التطبيق.");
            }
        } catch (Exception ignored) {}
    }

    /**
     * Builds the snapshot the UI shows, and while a download is active it also acts as the poller.
     * A successful download starts process, which runs asynchronously, so this call can still
     * report "downloading". A failed or vanished download row is recorded through downloadFailed.
     */
    static JSONObject state(Context context) throws Exception {
        SharedPreferences p = prefs(context);
        String value = p.getString("status", "");
        long total = 0;
        long done = 0;
        if (value.equals("downloading") || value.equals("verifying")) {
            long id = p.getLong("download", -1);
            DownloadManager manager = context.getSystemService(DownloadManager.class);
            try (Cursor cursor = manager.query(new DownloadManager.Query().setFilterById(id))) {
                if (cursor != null && cursor.moveToFirst()) {
                    int state = cursor.getInt(cursor.getColumnIndexOrThrow(DownloadManager.COLUMN_STATUS));
                    total = cursor.getLong(cursor.getColumnIndexOrThrow(DownloadManager.COLUMN_TOTAL_SIZE_BYTES));
                    done = cursor.getLong(cursor.getColumnIndexOrThrow(DownloadManager.COLUMN_BYTES_DOWNLOADED_SO_FAR));
                    if (state == DownloadManager.STATUS_SUCCESSFUL) process(context, null);
                    else if (state == DownloadManager.STATUS_FAILED) downloadFailed(context, id, cursor.getInt(cursor.getColumnIndexOrThrow(DownloadManager.COLUMN_REASON)));
                }
                else downloadFailed(context, id, DownloadManager.ERROR_UNKNOWN);
            }
        }

        PackageManager manager = context.getPackageManager();
        PackageInfo info = manager.getPackageInfo(context.getPackageName(), 0);
        // Read again because downloadFailed above may just have changed the status.
        String status = p.getString("status", "");
        // The percent uses integer math clamped to 0–100. With 30,000,000 of 120,000,000 bytes
        // done it is 25. When the total is unknown (the cursor reports -1) or no download is
        // active, it is 0.
        JSONObject result = new JSONObject()
                .put("status", status)
                .put("detail", p.getString("detail", ""))
                .put("current", info.versionName)
                .put("available", false)
                .put("percent", total > 0 ? Math.max(0, Math.min(100, done * 100 / total)) : 0)
                .put("can_install", manager.canRequestPackageInstalls());
        AppRelease target = null;
        // While an update is in flight the UI shows the candidate being installed. Otherwise, or
        // when the candidate fails to parse, it shows the last fetched release.
        if (Arrays.asList("downloading", "verifying", "permission", "installing", "confirmation").contains(status)) {
            try { target = new AppRelease(new JSONObject(p.getString("candidate", "{}"))); } catch (Exception error) { target = null; }
        }
        if (target == null) {
            try { target = latest(context); } catch (Exception error) { target = null; }
        }
        // A target that is not newer than the installed code makes the status "current" in the
        // returned JSON only. Prefs are left unchanged. For example, target 40 with installed 40
        // reports "current".
        if (target != null) {
            if (target.code > info.getLongVersionCode())
                result.put("available", true).put("latest", target.name)
                        .put("target_code", target.code).put("bytes", target.bytes);
            else result.put("status", "current").put("detail", "نسخة التطبيق محدثة.");
        }
        return result;
    }

    /**
     * expected is the target code the user agreed to. The method returns the current state without
     * changes while an update is downloading, verifying or installing. In the permission state it
     * resumes only once install permission is granted. Otherwise it fetches a fresh release and
     * downloads only if that release still matches expected and is newer than what is installed.
     */
    static synchronized JSONObject start(Context context, long expected) throws Exception {
        SharedPreferences p = prefs(context);
        String value = p.getString("status", "");
        if (value.equals("downloading") || value.equals("verifying") || value.equals("installing") || value.equals("confirmation"))
            return state(context);
        if (value.equals("permission") && context.getPackageManager().canRequestPackageInstalls()) {
            // The stored candidate must still be the version the user approved. optLong yields 0
            // when target_code is absent, so a missing target never matches a real code.
            if (expected == state(context).optLong("target_code")) {
                status(context, "verifying", "تحضير تثبيت التحديث…");
                process(context, null);
            }
            return state(context);
        }
        JSONObject payload = releaseFor(context);
        AppRelease release = new AppRelease(payload);
        p.edit().putString("latest", payload.toString()).commit();
        // If the server now offers 43 while the user approved 42, nothing is downloaded. Only
        // "latest" is updated, and the UI shows the new offer.
        if (release.code != expected || release.code <= currentCode(context)) return state(context);
        File updates = context.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS);
        if (updates == null) throw new IOException("Update storage unavailable");
        // The name embeds the expected hash so process can rebuild it from the candidate. A
        // leftover file with that name is deleted first, and a failed delete aborts the start.
        File file = new File(updates, "nexon-update-" + release.sha + ".apk");
        if (file.exists() && !file.delete()) throw new IOException("Cannot reset update file");
        NotificationManager manager = context.getSystemService(NotificationManager.class);
        manager.createNotificationChannel(new NotificationChannel(CHANNEL, new UiLanguage(context).text("تحديث تطبيق NEXON"), NotificationManager.IMPORTANCE_DEFAULT));
        DownloadManager.Request request = new DownloadManager.Request(Uri.parse(release.url))
                .setTitle(new UiLanguage(context).text("تحديث NEXON ATLAS") + " " + release.name)
                .setDescription(new UiLanguage(context).text("تنزيل التحديث من داخل التطبيق"))
                .setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED)
                .setDestinationInExternalFilesDir(context, Environment.DIRECTORY_DOWNLOADS, file.getName());
        // DownloadManager writes into the app-specific Downloads directory, the same directory
        // process reads from.
        long id = context.getSystemService(DownloadManager.class).enqueue(request);
        // All keys go into one commit. Setting session to -1 means process has no earlier session
        // to abandon, and the fresh request id makes installer broadcasts from any earlier attempt
        // fail the check in result.
        p.edit().putLong("download", id).putString("file", file.getName())
                .putString("candidate", payload.toString()).putInt("session", -1)
                .putString("request", UUID.randomUUID().toString())
                .putString("status", "downloading")
                .putString("detail", "جارٍ تنزيل تحديث التطبيق…").commit();
        // Clears any earlier failure or confirmation notice, since a new attempt has begun.
        context.getSystemService(NotificationManager.class).cancel(NOTICE);
        return state(context);
    }

    /**
     * done runs exactly once: at once if a pass is already running, otherwise after this pass
     * ends. The application context is used because the work outlives the caller.
     */
    static void process(Context context, Runnable done) {
        Context app = context.getApplicationContext();
        if (!processing.compareAndSet(false, true)) {
            if (done != null) done.run();
            return;
        }
        work.execute(() -> {
            try {
                SharedPreferences p = prefs(app);
                String value = p.getString("status", "");
                if (value.equals("downloading") || value.equals("verifying")) {
                    long id = p.getLong("download", -1);
                    DownloadManager manager = app.getSystemService(DownloadManager.class);
                    try (Cursor cursor = manager.query(new DownloadManager.Query().setFilterById(id))) {
                        if (cursor == null || !cursor.moveToFirst()) { downloadFailed(app, id, DownloadManager.ERROR_UNKNOWN); return; }
                        int state = cursor.getInt(cursor.getColumnIndexOrThrow(DownloadManager.COLUMN_STATUS));
                        if (state == DownloadManager.STATUS_FAILED) { downloadFailed(app, id, cursor.getInt(cursor.getColumnIndexOrThrow(DownloadManager.COLUMN_REASON))); return; }
                        // A download that is still pending or running just ends the pass. The flag
                        // is cleared in finally, so a later state poll can try again.
                        if (state != DownloadManager.STATUS_SUCCESSFUL) return;
                    }
                    status(app, "verifying", "فحص سلامة وتوقيع تحديث التطبيق…");
                    AppRelease release = new AppRelease(new JSONObject(p.getString("candidate", "{}")));
                    File updates = app.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS);
                    File file = new File(updates, "nexon-update-" + release.sha + ".apk");
                    // The file must be the one this download was recorded for, with the exact
                    // advertised byte count and SHA-256. Any mismatch throws, and the catch below
                    // turns that into "failed".
                    if (!file.getName().equals(p.getString("file", ""))
                            || file.length() != release.bytes || !Transfer.sha256(file).equals(release.sha))
                        throw new IOException("Update verification failed");
                    PackageManager packageManager = app.getPackageManager();
                    PackageInfo installed = packageManager.getPackageInfo(app.getPackageName(), PackageManager.GET_SIGNING_CERTIFICATES);
                    PackageInfo archive = packageManager.getPackageArchiveInfo(file.getPath(), PackageManager.GET_SIGNING_CERTIFICATES);
                    // The archive must parse, carry this package name and exactly the advertised
                    // code, be newer than what is installed, and be signed by the same
                    // certificates as the running app.
                    if (archive == null || !app.getPackageName().equals(archive.packageName)
                            || archive.getLongVersionCode() != release.code
                            || archive.getLongVersionCode() <= installed.getLongVersionCode()
                            || !sameSigner(installed, archive))
                        throw new IOException("Update signer or version rejected");
                    // Stops at "permission" without opening a session. start resumes from here
                    // once the user grants install permission.
                    if (!packageManager.canRequestPackageInstalls()) {
                        status(app, "permission", "التحديث جاهز. اسمح بالتثبيت، ثم اضغط تثبيت التحديث.");
                        return;
                    }
                    PackageInstaller installer = packageManager.getPackageInstaller();
                    // A session left by an earlier pass is abandoned so it does not linger beside
                    // the new one.
                    int old = p.getInt("session", -1);
                    if (old >= 0) try { installer.abandonSession(old); } catch (Exception ignored) {}
                    PackageInstaller.SessionParams params = new PackageInstaller.SessionParams(
                            PackageInstaller.SessionParams.MODE_FULL_INSTALL);
                    params.setAppPackageName(app.getPackageName());
                    params.setSize(file.length());
                    // From Android 12 a user-action-required session always ends in
                    // STATUS_PENDING_USER_ACTION, which result relies on to show confirmation.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) params.setRequireUserAction(
                            PackageInstaller.SessionParams.USER_ACTION_REQUIRED);
                    int session = installer.createSession(params);
                    String requestId = UUID.randomUUID().toString();
                    boolean committed = false;
                    confirmation = null;
                    // Written before the commit so the session id and request id are already
                    // stored when the installer broadcast reaches result.
                    p.edit().putInt("session", session).putString("request", requestId)
                            .putString("status", "installing")
                            .putString("detail", "جاهز لتأكيد تثبيت التحديث…").commit();
                    try (PackageInstaller.Session openedSession = installer.openSession(session);
                         InputStream input = new FileInputStream(file)) {
                        // The write stream must be closed before the session is committed.
                        try (OutputStream output = openedSession.openWrite("base.apk", 0, file.length())) {
                            // The APK is copied in 128 KiB chunks.
                            byte[] buffer = new byte[128 * 1024];
                            for (int count; (count = input.read(buffer)) != -1; ) output.write(buffer, 0, count);
                            // fsync makes the written bytes durable before the stream closes and
                            // the session commits.
                            openedSession.fsync(output);
                        }
                        Intent event = new Intent(app, AppUpdateInstallReceiver.class).putExtra("request", requestId);
                        // The session id serves as the request code so each session gets its own
                        // PendingIntent. The intent is mutable because the installer adds its
                        // status and session extras to it.
                        PendingIntent intent = PendingIntent.getBroadcast(app, session, event,
                                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_MUTABLE);
                        openedSession.commit(intent.getIntentSender());
                        committed = true;
                    } finally {
                        // A session that never got committed is dropped.
                        if (!committed) try { installer.abandonSession(session); } catch (Exception ignored) {}
                    }
                }
            } catch (Exception error) {
                // Any exception, including a failed verification or signer check, ends in
                // "failed". The early returns inside the try still reach the finally block.
                status(app, "failed", "تعذر تجهيز التحديث أو التحقق منه. أعد المحاولة.");
            } finally {
                // The flag is cleared before done runs, so a done callback may start another pass.
                processing.set(false);
                if (done != null) done.run();
            }
        });
    }

    /**
     * Hashes each current signing certificate with SHA-256 and compares the two sets, so the order
     * of signers does not matter. Missing signing info or an empty installed set counts as a
     * mismatch. Only the current signers from getApkContentsSigners are compared, not the signing
     * history.
     */
    private static boolean sameSigner(PackageInfo installed, PackageInfo archive) throws Exception {
        if (installed.signingInfo == null || archive.signingInfo == null) return false;
        Set<String> oldDigests = new HashSet<>();
        Set<String> newDigests = new HashSet<>();
        for (Signature signature : installed.signingInfo.getApkContentsSigners())
            oldDigests.add(Base64.encodeToString(MessageDigest.getInstance("SHA-256").digest(signature.toByteArray()), Base64.NO_WRAP));
        for (Signature signature : archive.signingInfo.getApkContentsSigners())
            newDigests.add(Base64.encodeToString(MessageDigest.getInstance("SHA-256").digest(signature.toByteArray()), Base64.NO_WRAP));
        return !oldDigests.isEmpty() && oldDigests.equals(newDigests);
    }

    static void confirm(Activity activity) throws Exception {
        SharedPreferences p = prefs(activity);
        // Only valid while the status is confirmation. Otherwise an exception tells the caller the
        // request is no longer current.
        if (!p.getString("status", "").equals("confirmation")) throw new IOException("Update confirmation expired");
        // The stored request id travels with the confirmation intent to AppUpdateConfirmActivity.
        if (confirmation != null) activity.startActivity(new Intent(activity, AppUpdateConfirmActivity.class)
                .putExtra("request", p.getString("request", ""))
                .putExtra("confirmation", confirmation));
        else {
            // The system intent is gone, typically after a process restart, so the install is
            // rebuilt from the already downloaded file through the verifying path.
            status(activity, "verifying", "إعادة تحضير طلب التحديث…");
            process(activity, null);
        }
    }

    /**
     * Handles the installer broadcast. It acts only when both the request id and the session id
     * match what process stored. The -2 default keeps a broadcast without a session id from
     * matching the -1 "no session" value.
     */
    static void result(Context context, Intent data) {
        SharedPreferences p = prefs(context);
        String requestId = p.getString("request", "");
        if (requestId.isEmpty() || !requestId.equals(data.getStringExtra("request"))
                || p.getInt("session", -1) != data.getIntExtra(PackageInstaller.EXTRA_SESSION_ID, -2)) return;
        String value = p.getString("status", "");
        if (!Arrays.asList("installing", "confirmation").contains(value)) return;
        int status = data.getIntExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_FAILURE);
        // The installer needs the user to confirm. The system intent is kept in memory and also
        // offered through a notification for when the app is not in front.
        if (status == PackageInstaller.STATUS_PENDING_USER_ACTION) {
            confirmation = data.getParcelableExtra(Intent.EXTRA_INTENT);
            if (confirmation == null) { status(context, "failed", "تعذر فتح تأكيد التحديث."); return; }
            status(context, "confirmation", "التحديث جاهز؛ اضغط تأكيد التثبيت.");
            PendingIntent confirm = PendingIntent.getActivity(context, NOTICE,
                    new Intent(context, AppUpdateConfirmActivity.class)
                            .putExtra("request", requestId).putExtra("confirmation", confirmation),
                    PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
            context.getSystemService(NotificationManager.class).notify(NOTICE,
                    new Notification.Builder(context, CHANNEL).setSmallIcon(R.drawable.ic_quest)
                            .setContentTitle(new UiLanguage(context).text("تحديث NEXON ATLAS جاهز"))
                            .setContentText(new UiLanguage(context).text("اضغط لتأكيد التثبيت"))
                            .setContentIntent(confirm).setAutoCancel(true).build());
        } else {
            // Any status other than pending user action is final: success becomes "current" and
            // every other code becomes "failed". The stored confirmation and its notice are
            // cleared either way.
            confirmation = null;
            context.getSystemService(NotificationManager.class).cancel(NOTICE);
            status(context, status == PackageInstaller.STATUS_SUCCESS ? "current" : "failed",
                    status == PackageInstaller.STATUS_SUCCESS ? "تم تحديث التطبيق."
                            : "التحديث ما اكتمل أو تم إلغاؤه؛ تقدر تعيد المحاولة.");
        }
    }
}
