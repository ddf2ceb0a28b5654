/*
 * Runs queued download jobs in a foreground service. Each queued job in JobState gets a Runner on
 * a cached thread pool. The Runner downloads the game's assets, checks the APK's package name,
 * checks the catalog unlock again and writes the APK into a PackageInstaller session whose result
 * goes to InstallReceiver. Every step polls the job state through check, so a pause, an account
 * change or a removed job stops the worker with an InterruptedIOException. The active map is only
 * touched on the main thread. A finishing worker posts back, which removes it and calls schedule
 * to start more jobs or stop the service.
 */
package com.callalin.quest;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageInstaller;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.PowerManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class InstallService extends Service {
  /**
   * True while schedule leaves at least one runner active; cleared when the queue goes idle or the
   * service is destroyed.
   */
  static final AtomicBoolean BUSY = new AtomicBoolean();
  static final String CHANNEL = "quest-downloads";
  static final int NOTICE = 12;
  /**
   * Games with a submitted runner. It is filled on the main thread and emptied by the worker's
   * finally or by onDestroy, so inFlight can be asked from any thread.
   */
  private static final Set<String> runningGames = ConcurrentHashMap.newKeySet();
  /**
   * Per request: bytes per second and estimated seconds left. The progress callback writes it; it
   * is removed while waiting for a connection and when the runner exits.
   */
  private static final Map<String, long[]> speeds = new ConcurrentHashMap<>();

  static boolean inFlight(String game) {
    return runningGames.contains(game);
  }

  /**
   * Adds speed and seconds_left only while the job is downloading and a sample exists; otherwise
   * the job is left as it was.
   */
  static void transferStats(JSONObject job) throws JSONException {
    long[] stats = speeds.get(job.optString("request"));
    if (stats != null && "downloading".equals(job.optString("status"))) {
      job.put("speed", stats[0]).put("seconds_left", stats[1]);
    }
  }

  /**
   * One download job. cancel can arrive from the main thread before or during run, which is why
   * the thread and the flag are volatile.
   */
  private final class Runner implements Runnable {
    final String request, game;
    volatile Thread thread;
    volatile boolean cancelled;

    Runner(String request, String game) {
      this.request = request;
      this.game = game;
    }

    /**
     * The flag makes a runner that has not started yet interrupt itself on entry; a running one is
     * interrupted so blocking IO or a sleep ends.
     */
    void cancel() {
      cancelled = true;
      Thread current = thread;
      if (current != null) current.interrupt();
    }

    @Override
    public void run() {
      thread = Thread.currentThread();
      if (cancelled) thread.interrupt();
      try {
        downloadWithReconnect(request, game);
      } catch (Exception e) {
        try {
          JSONObject job = JobState.find(InstallService.this, request);
          if (job != null && !job.optString("status").equals("paused")) {
            if (Thread.currentThread().isInterrupted()) {
              JobState.update(InstallService.this, request, "paused", "متوقف مؤقتًا؛ تقدر تكمله.", job.optInt("percent"));
            } else {
              JobState.failed(InstallService.this, request, DownloadIssue.classify(e), job.optInt("percent"));
            }
          }
        } catch (Exception ignored) {
        }
      } finally {
        // Static state is cleared here on the worker thread, but active is only changed through
        // the main handler, which then lets schedule fill the freed slot.
        speeds.remove(request);
        runningGames.remove(game);
        main.post(() -> {
          active.remove(request);
          schedule();
        });
      }
    }
  }

  private final ExecutorService workers = Executors.newCachedThreadPool();
  /**
   * Request id to runner; read and written only on the main thread.
   */
  private final Map<String, Runner> active = new HashMap<>();
  private final Handler main = new Handler(Looper.getMainLooper());
  private String owner;
  private PowerManager.WakeLock wakeLock;
  private UiLanguage language;
  /**
   * Once set, schedule does nothing, so posts from workers finishing after onDestroy cannot
   * restart work.
   */
  private boolean destroyed;

  @Override
  public void onCreate() {
    super.onCreate();
    language = new UiLanguage(this);
    DeviceIdentity.initialize();
    // Account at creation. schedule and check compare it with the current account, so switching
    // accounts stops the service and its workers.
    owner = JobState.account(this);
    getSystemService(NotificationManager.class)
        .createNotificationChannel(
            new NotificationChannel(
                CHANNEL, language.text("تنزيلات NEXON"), NotificationManager.IMPORTANCE_LOW));
    try {
      // Turns jobs left in a running status back into queued so schedule can restart them; a
      // failure here is ignored so the service still starts.
      JobState.recover(this);
    } catch (Exception ignored) {
    }
  }

  /**
   * Ongoing, alert-once notification that opens MainActivity. It is used both for the foreground
   * start and for the active-count updates under the same id.
   */
  static Notification notice(Context context, String text) {
    PendingIntent open =
        PendingIntent.getActivity(
            context,
            0,
            new Intent(context, MainActivity.class),
            PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
    return new Notification.Builder(context, CHANNEL)
        .setSmallIcon(R.drawable.ic_quest)
        .setContentTitle("NEXON ATLAS")
        .setContentText(text)
        .setContentIntent(open)
        .setOnlyAlertOnce(true)
        .setOngoing(true)
        .build();
  }

  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {
    // Every start command promotes the service to the foreground, including a pause request.
    startForeground(
        NOTICE, notice(this, language.text("متابعة قائمة التنزيلات…")));
    // Only queued or running jobs are paused. The paused state is written before cancel, so the
    // worker's next check throws and its catch leaves the status as paused.
    if (intent != null && "pause".equals(intent.getAction())) {
      String request = intent.getStringExtra("request");
      JSONObject job = JobState.find(this, request == null ? "" : request);
      if (job != null
          && (JobQueue.running(job.optString("status"))
              || job.optString("status").equals("queued"))) {
        try {
          JobState.update(
              this,
              request,
              "paused",
              "متوقف مؤقتًا؛ ملفات التنزيل محفوظة.",
              job.optInt("percent"));
        } catch (Exception ignored) {
        }
        Runner runner = active.get(request);
        if (runner != null) runner.cancel();
      }
    }
    schedule();
    // A sticky restart delivers a null intent, which skips the pause branch and just schedules.
    return START_STICKY;
  }

  /**
   * Starts queued jobs in list order up to the parallel limit, where 0 means unlimited, then
   * either releases everything and stops, or keeps the wake lock and updates the count. With limit
   * 2, one active job and three queued, only the first queued job that prepares is started.
   */
  private void schedule() {
    if (destroyed) return;
    if (!owner.equals(JobState.account(this))) {
      stopSelf();
      return;
    }
    JSONArray jobs = JobState.list(this);
    int limit =
        getSharedPreferences("download-settings", MODE_PRIVATE).getInt("parallel", 0);
    for (int i = 0; i < jobs.length(); i++) {
      if (limit != 0 && active.size() >= limit) break;
      JSONObject job = jobs.optJSONObject(i);
      String request = job.optString("request");
      if (!job.optString("status").equals("queued") || active.containsKey(request)) continue;
      try {
        // A job that fails to prepare stays queued and is tried again on the next schedule call.
        if (!JobState.prepare(this, request)) continue;
      } catch (Exception ignored) {
        continue;
      }
      Runner runner = new Runner(request, job.optString("game"));
      // Registered before execute so inFlight is already true before the worker runs.
      runningGames.add(runner.game);
      active.put(request, runner);
      workers.execute(runner);
    }
    BUSY.set(!active.isEmpty());
    if (active.isEmpty()) {
      if (wakeLock != null && wakeLock.isHeld()) wakeLock.release();
      stopForeground(Service.STOP_FOREGROUND_REMOVE);
      stopSelf();
      return;
    }
    if (wakeLock == null)
      wakeLock =
          getSystemService(PowerManager.class)
              .newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "NEXONQuest:downloads");
    // The 6 * 60 * 60_000 ms timeout (6 hours) bounds the hold even if release is never reached.
    if (!wakeLock.isHeld()) wakeLock.acquire(6 * 60 * 60_000L);
    getSystemService(NotificationManager.class)
        .notify(
            NOTICE,
            notice(
                this,
                language
                    .text("تنزيلات نشطة: {0} · تستمر عند إغلاق الواجهة")
                    .replace("{0}", String.valueOf(active.size()))));
  }

  /**
   * The cancellation point used between steps and inside the progress callback. It throws
   * InterruptedIOException when the thread is interrupted, the account changed, or the job is gone
   * or paused.
   */
  private void check(String request) throws Exception {
    JSONObject job = JobState.find(this, request);
    if (Thread.currentThread().isInterrupted()
        || !owner.equals(JobState.account(this))
        || job == null
        || job.optString("status").equals("paused"))
      throw new InterruptedIOException("Paused");
  }

  private boolean connected() {
    ConnectivityManager cm = getSystemService(ConnectivityManager.class);
    // The capabilities are null when there is no active network; only a validated network counts
    // as connected.
    NetworkCapabilities capabilities = cm.getNetworkCapabilities(cm.getActiveNetwork());
    return capabilities != null
        && capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED);
  }

  /**
   * Retries the whole runJob on network errors. Only failures while online are counted: four are
   * retried and the fifth is rethrown. Time spent offline never counts, and it is polled every 3 s
   * until a validated network returns.
   */
  private void downloadWithReconnect(String request, String game) throws Exception {
    int failures = 0;
    while (true) {
      try {
        runJob(request, game);
        return;
      } catch (IOException error) {
        // Runs first so an IO error caused by a pause or account change ends as paused instead of
        // being retried.
        check(request);
        if (DownloadIssue.classify(error) != DownloadIssue.NETWORK) throw error;
        boolean online = connected();
        if (online && ++failures > 4) throw error;
        // Drops the last rate so no stale speed is shown while waiting.
        speeds.remove(request);
        JobState.update(
            this,
            request,
            "downloading",
            online
                ? "تعذّر الاتصال. نحاول استكمال التنزيل تلقائيًا."
                : "بانتظار الاتصال لاستكمال التنزيل",
            JobState.find(this, request).optInt("percent"));
        do {
          Thread.sleep(3_000);
          check(request);
        } while (!connected());
      }
    }
  }

  private void runJob(String request, String game) throws Exception {
    check(request);
    // The catalog is fetched on every attempt; the game must be listed and unlocked.
    JSONArray catalog = QuestApi.request(this, "catalog", null, true).getJSONArray("games");
    JSONObject item = null;
    for (int i = 0; i < catalog.length(); i++)
      if (catalog.getJSONObject(i).getString("id").equals(game)) item = catalog.getJSONObject(i);
    if (item == null || !item.optBoolean("unlocked", false))
      throw new IOException("Game access denied (403)");

    Game assetPlan = new Game(item, new URL("https://nexonapi.com/quest-v2/catalog"));
    if (assetPlan.hasData())
      throw new IOException("Additional game data is not supported yet");
    File directory = new File(getFilesDir(), "downloads/" + assetPlan.id);
    // mkdirs returns false when the directory already exists, hence the isDirectory fallback.
    if (!directory.mkdirs() && !directory.isDirectory())
      throw new IOException("Cannot prepare storage");

    String auth = TokenStore.read(this);
    long previousBytes = 0;
    // One-element arrays let the lambda update its state across calls.
    long[] ticks = {0};
    // Time and byte count of the last speed measurement; -1 bytes means none yet.
    long[] speedSample = {0, -1};
    File apk = null;
    boolean downloaded = false;

    for (Game.Asset asset : assetPlan.assets) {
      check(request);
      File destination = new File(directory, asset.sha256 + (asset.role.equals("apk") ? ".apk" : ".asset"));
      // Bytes of the earlier assets, captured before previousBytes advances.
      long previous = previousBytes;
      // True if any asset's transfer returned true; only then is a completion recorded.
      downloaded |=
          Transfer.download(
              asset.url,
              auth,
              destination,
              asset.bytes,
              asset.sha256,
              (read, total) -> {
                try {
                  check(request);
                  long now = System.currentTimeMillis();
                  long completed = previous + read;
                  // Percent is over all assets. With 40 MB already done, 10 MB read and 100 MB in
                  // the plan, it gives 50.
                  int percent = (int) (100L * completed / assetPlan.bytes);
                  if (speedSample[1] < 0) {
                    speedSample[0] = now;
                    speedSample[1] = completed;
                  } else if (now - speedSample[0] >= 1_000) {
                    // With 2,000,000 bytes over 1,250 ms this gives 1,600,000 B/s. Seconds left is
                    // the remaining bytes divided by that, rounded down.
                    long bps = (completed - speedSample[1]) * 1_000 / (now - speedSample[0]);
                    if (bps > 0)
                      speeds.put(
                          request,
                          new long[] {bps, (assetPlan.bytes - previous - read) / bps});
                    speedSample[0] = now;
                    speedSample[1] = completed;
                  }
                  // Progress is stored at most every 500 ms, but 100 percent is always stored.
                  if (now - ticks[0] < 500 && percent != 100) return;
                  ticks[0] = now;
                  JobState.update(
                      this,
                      request,
                      "downloading",
                      "تنزيل " + assetPlan.title + " · " + percent + "٪",
                      percent);
                } catch (IOException error) {
                  throw error;
                } catch (Exception error) {
                  // Other exceptions are wrapped so they reach the reconnect logic as IOException.
                  throw new IOException(error);
                }
              },
              false);
      previousBytes += asset.bytes;
      if (asset.role.equals("apk")) apk = destination;
    }

    check(request);
    if (apk == null) throw new IOException("Missing APK");
    JobState.update(this, request, "verifying", "فحص ملف " + assetPlan.title + "…", 100);
    PackageInfo information =
        getPackageManager().getPackageArchiveInfo(apk.getPath(), PackageManager.GET_SIGNING_CERTIFICATES);
    // The archive's package name must match the catalog's.
    if (information == null || !assetPlan.packageName.equals(information.packageName))
      throw new IOException("APK package verification failed");
    if (downloaded)
      GameActivityStats.record(this, owner, request, assetPlan.id, "completed");

    // Without install permission the job waits in the permission status and the worker ends
    // normally.
    if (!getPackageManager().canRequestPackageInstalls()) {
      JobState.update(
          this,
          request,
          "permission",
          "اكتمل التنزيل. اسمح بالتثبيت، ثم اضغط متابعة.",
          100);
      return;
    }
    check(request);
    // Access is checked again just before installing; any catalog entry with this id that is
    // unlocked is enough.
    catalog = QuestApi.request(this, "catalog", null, true).getJSONArray("games");
    boolean stillUnlocked = false;
    for (int i = 0; i < catalog.length(); i++) {
      JSONObject current = catalog.getJSONObject(i);
      if (assetPlan.id.equals(current.optString("id"))) stillUnlocked |= current.optBoolean("unlocked", false);
    }
    if (!stillUnlocked) throw new IOException("Game access revoked (403)");
    JobState.update(this, request, "installing", "جاهز؛ بانتظار تأكيد تثبيت " + assetPlan.title + "…", 100);
    PackageInstaller installer = getPackageManager().getPackageInstaller();
    PackageInstaller.SessionParams parameters =
        new PackageInstaller.SessionParams(PackageInstaller.SessionParams.MODE_FULL_INSTALL);
    parameters.setAppPackageName(assetPlan.packageName);
    parameters.setSize(apk.length());
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) parameters.setRequireUserAction(PackageInstaller.SessionParams.USER_ACTION_REQUIRED);
    int session = installer.createSession(parameters);
    // The session id is stored with the job before any data is written.
    JobState.session(this, request, session);
    boolean committed = false;
    try (PackageInstaller.Session writing = installer.openSession(session);
        FileInputStream input = new FileInputStream(apk)) {
      // Copies in 128 KiB chunks, with a check before each write, so a pause stops the copy
      // mid-file. The installer refuses a commit while the written file is still open.
      try (OutputStream output = writing.openWrite("base.apk", 0, apk.length())) {
        byte[] chunk = new byte[131072];
        for (int read; (read = input.read(chunk)) != -1; ) {
          check(request);
          output.write(chunk, 0, read);
        }
        writing.fsync(output);
      }
      check(request);
      // Using the session id as the request code keeps the PendingIntents of concurrent sessions
      // apart. The result goes to InstallReceiver with the request and the owning account.
      writing.commit(
          PendingIntent.getBroadcast(
                  this,
                  session,
                  new Intent(this, InstallReceiver.class)
                      .setAction("com.callalin.quest.INSTALL_RESULT")
                      .putExtra("request", request)
                      .putExtra(
                          "account",
                          owner),
                  PendingIntent.FLAG_MUTABLE | PendingIntent.FLAG_UPDATE_CURRENT)
              .getIntentSender());
      committed = true;
    } finally {
      // Any exit before commit abandons the session so no half-written session is left.
      if (!committed) installer.abandonSession(session);
    }
  }

  @Override
  public void onTimeout(int startId, int foregroundServiceType) {
    // Marks each active job paused before cancelling it, so the runner's catch keeps it paused
    // instead of failed.
    for (String request : new ArrayList<>(active.keySet())) {
      JSONObject job = JobState.find(this, request);
      if (job != null)
        try {
          JobState.update(
              this,
              request,
              "paused",
              "توقف مؤقتًا بسبب مهلة النظام. اضغط متابعة.",
              job.optInt("percent"));
        } catch (Exception ignored) {
        }
      active.get(request).cancel();
    }
    stopSelf();
  }

  @Override
  public void onDestroy() {
    // Set first so schedule calls posted by exiting workers do nothing.
    destroyed = true;
    for (Runner runner : active.values()) runner.cancel();
    // Runners that never started never reach their finally, so their games are removed here.
    for (Runnable task : workers.shutdownNow()) {
      if (task instanceof Runner) runningGames.remove(((Runner) task).game);
    }
    if (wakeLock != null && wakeLock.isHeld()) wakeLock.release();
    BUSY.set(false);
    super.onDestroy();
  }

  @Override
  public IBinder onBind(Intent intent) {
    return null;
  }
}
