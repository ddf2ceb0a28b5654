/*
 * Forwards a download confirmation intent only when the job for the "request" extra still waits
 * for confirmation and the "account" extra is the current account. Otherwise it just finishes.
 */
package com.callalin.quest;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.widget.Toast;

import org.json.JSONObject;

public final class ConfirmActivity extends Activity {
    @Override
    public void onCreate(Bundle state) {
        super.onCreate(state);
        String request = getIntent().getStringExtra("request");
        // A missing extra becomes an empty id, so the lookup fails instead of throwing.
        JSONObject job = JobState.find(this, request == null ? "" : request);
        if (job == null || !job.optString("status").equals("confirmation")
                || !JobState.account(this).equals(getIntent().getStringExtra("account"))) {
            finish();
            return;
        }
        Intent confirmation = getIntent().getParcelableExtra("confirmation");
        if (confirmation != null) {
                try {
                    startActivity(confirmation);
                } catch (Exception ignored) {
                    // Starting the forwarded intent can fail once the request has expired, so a
                    // localized toast points the user back to the downloads screen.
                    Toast.makeText(this, new UiLanguage(this).text("انتهى الطلب؛ أعد المحاولة من التنزيلات."), Toast.LENGTH_LONG).show();
                }
        }
        finish();
    }
}
