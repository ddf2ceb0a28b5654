package com.callalin.quest;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Switch;
import android.widget.TextView;

/**
 * The account screen: who is signed in and signing out.
 */
public final class AccountActivity extends Activity {
    private UiLanguage ui;
    private LinearLayout column;

    @Override
    public void onCreate(Bundle state) {
        super.onCreate(state);
        ui = new UiLanguage(this);
        ScrollView scroll = new ScrollView(this);
        column = new LinearLayout(this);
        column.setOrientation(LinearLayout.VERTICAL);
        column.setPadding(32, 32, 32, 32);
        scroll.addView(column);
        setContentView(scroll);
    }

    @Override
    public void onResume() {
        super.onResume();
        column.removeAllViews();
        TextView account = new TextView(this);
        account.setText(ui.text("الحساب: {0}").replace("{0}", TokenStore.account(this)));
        column.addView(account);
        Button signOut = new Button(this);
        signOut.setText(ui.text("تسجيل الخروج"));
        signOut.setOnClickListener(view -> {
            TokenStore.clear(this);
            startActivity(new Intent(this, MainActivity.class).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
            finish();
        });
        column.addView(signOut);
        inbox();
        reminders();
        history();
    }

    /** The headset's background announcements: on while the service runs; a refusal says why. */
    private void inbox() {
        Switch background = new Switch(this);
        TextView error = new TextView(this);
        background.setText(ui.text("إعلانات بالخلفية على النظارة"));
        background.setChecked(HeadsetInboxService.running(this));
        background.setOnCheckedChangeListener((view, on) -> {
            error.setText("");
            try {
                HeadsetInboxService.setEnabled(this, on);
            } catch (Exception failure) {
                view.setChecked(false);
                error.setText(ui.text(QuestApi.message(failure)));
            }
        });
        column.addView(background);
        column.addView(error);
    }

    private void reminders() {
    }

    private void history() {
    }
}
