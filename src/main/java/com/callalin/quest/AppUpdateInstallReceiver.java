/*
 * Passes every installer status broadcast straight to `AppUpdater.result`.
 */
package com.callalin.quest;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public final class AppUpdateInstallReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        AppUpdater.result(context, intent);
    }
}
