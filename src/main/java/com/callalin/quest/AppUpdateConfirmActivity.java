/*
 * Forwards the installer confirmation intent only when the stored update request matches the
 * request extra and the stored status is "confirmation". In every case the activity finishes at
 * once.
 */
package com.callalin.quest;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.widget.Toast;

public final class AppUpdateConfirmActivity extends Activity {
    @Override
    public void onCreate(Bundle state) {
        super.onCreate(state);
        SharedPreferences preferences = AppUpdater.prefs(this);
        String request = preferences.getString("request", "");
        if (!request.isEmpty() && request.equals(getIntent().getStringExtra("request"))
                && preferences.getString("status", "").equals("confirmation")) {
            Intent confirmation = getIntent().getParcelableExtra("confirmation");
            if (confirmation != null) {
                    try {
                        startActivity(confirmation);
                    } catch (Exception ignored) {
                        // Starting the forwarded intent can fail, for example when it is no longer
                        // valid, so the user gets a localized toast instead of a crash.
                        Toast.makeText(this, new UiLanguage(this).text("أعد فتح التحديث من التطبيق."), Toast.LENGTH_LONG).show();
                    }
            }
        }
        finish();
    }
}
