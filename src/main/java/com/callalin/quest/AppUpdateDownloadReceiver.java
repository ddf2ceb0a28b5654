/*
 * Handles DownloadManager completion broadcasts for the app update download and hands the work to
 * `AppUpdater.process`.
 */
package com.callalin.quest;

import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public final class AppUpdateDownloadReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        // The different defaults (-2 and -1) ensure a missing extra never matches a missing stored
        // id.
        if (!DownloadManager.ACTION_DOWNLOAD_COMPLETE.equals(intent.getAction())
                || intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, -2)
                != AppUpdater.prefs(context).getLong("download", -1)) return;
        // `goAsync` keeps the broadcast alive until `process` calls `finish`.
        PendingResult result = goAsync();
        AppUpdater.process(context, result::finish);
    }
}
