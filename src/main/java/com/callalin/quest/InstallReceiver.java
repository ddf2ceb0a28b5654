/*
 * Handles package-installer status broadcasts for download jobs tracked by JobState, acting only
 * when the request, account, job status and session id all match. A pending-user-action status
 * stores the system confirmation intent, marks the job as awaiting confirmation and posts a
 * notification that opens ConfirmActivity. Any other status discards that confirmation and its
 * notification, then records ready, failed or a storage failure.
 */
package com.callalin.quest;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInstaller;

import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONObject;

public final class InstallReceiver extends BroadcastReceiver {
  /**
   * Confirmation intents keyed by request id, kept only while the user still has to act; static,
   * so shared by every receiver instance in the process.
   */
  static final ConcurrentHashMap<String, Intent> confirmations = new ConcurrentHashMap<>();
  static int notificationId(String req) {
    // Masking the sign bit keeps the modulo non-negative, so ids fall in 100 to 100000099; the
    // same id serves as PendingIntent request code and notification id.
    return 100 + (req.hashCode() & 0x7fffffff) % 100000000;
  }
  @Override public void onReceive(Context context, Intent intent) {
    String requestId = intent.getStringExtra("request");
    if (requestId == null || !JobState.account(context).equals(intent.getStringExtra("account"))) return;
    JSONObject job = JobState.find(context, requestId);
    if (job == null) return;
    String status = job.optString("status");
    if (!status.equals("installing") && !status.equals("confirmation")) return;
    // Defaults differ (-1 versus -2), so a session missing on both sides never counts as a match.
    if (job.optInt("session", -1) != intent.getIntExtra(PackageInstaller.EXTRA_SESSION_ID, -2)) return;
    // A missing status is treated as a failure.
    int value = intent.getIntExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_FAILURE);
    try {
      if (value == PackageInstaller.STATUS_PENDING_USER_ACTION) {
        Intent confirmation = intent.getParcelableExtra(Intent.EXTRA_INTENT);
        if (confirmation == null) {
          JobState.update(context, requestId, "failed", "تعذر فتح التأكيد؛ أعد المحاولة.", 100); return;
        }
        confirmations.put(requestId, confirmation);
        JobState.update(context, requestId, "confirmation", "اضغط «تأكيد التثبيت» لإكمال " + job.optString("title") + ".", 100);
        Intent open = new Intent(context, ConfirmActivity.class).putExtra("confirmation", confirmation)
          .putExtra("request", requestId).putExtra("account", JobState.account(context));
        PendingIntent pending = PendingIntent.getActivity(context, notificationId(requestId), open,
          PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        Notification notice = new Notification.Builder(context, "quest-downloads").setSmallIcon(R.drawable.ic_quest)
          .setContentTitle(new UiLanguage(context).text("{0} جاهزة للتثبيت").replace("{0}", job.optString("title")))
          .setContentText(new UiLanguage(context).text("اضغط لتأكيد التثبيت داخل النظارة")).setContentIntent(pending).setAutoCancel(true).build();
        context.getSystemService(NotificationManager.class).notify(notificationId(requestId), notice);
      } else {
        // Any non-pending status ends the confirmation step, so the stored intent and its
        // notification are removed first.
        confirmations.remove(requestId); context.getSystemService(NotificationManager.class).cancel(notificationId(requestId));
        if (value == PackageInstaller.STATUS_FAILURE_STORAGE) JobState.failed(context, requestId, DownloadIssue.STORAGE, 100);
        else JobState.update(context, requestId, value == PackageInstaller.STATUS_SUCCESS ? "ready" : "failed",
          value == PackageInstaller.STATUS_SUCCESS ? "اكتمل التثبيت؛ تقدر تشغل اللعبة." : "التثبيت ما اكتمل أو تم إلغاؤه؛ الملف محفوظ لإعادة المحاولة.", 100);
      }
    } catch (Exception ignored) {}
  }
}
