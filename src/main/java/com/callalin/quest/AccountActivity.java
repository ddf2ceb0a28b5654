package com.callalin.quest;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.Switch;
import android.widget.TextView;

import java.text.DateFormat;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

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
        column = MainActivity.column(this);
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

    /** On a headset only, its background announcements: on while the service runs; a refusal says why. */
    private void inbox() {
        if (!LibraryTools.headset(this)) return;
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
        Switch toggle = new Switch(this);
        toggle.setText(ui.text("ذكّرني بالألعاب اللي جربتها شوي"));
        toggle.setChecked(GameReminder.enabled(this) && GameReminder.allowed(this));
        toggle.setOnCheckedChangeListener((view, on) -> {
            // Without usage access the switch stays off and the system's usage-access page opens.
            if (on && !GameReminder.allowed(this)) {
                view.setChecked(false);
                startActivity(new Intent(Settings.ACTION_USAGE_ACCESS_SETTINGS, Uri.parse("package:" + getPackageName())));
            } else GameReminder.setEnabled(this, on);
        });
        column.addView(toggle);
        // A reminder offers its game only to the account it was made for.
        Intent reminder = getIntent();
        if (!"com.callalin.quest.REMINDER".equals(reminder.getAction())
                || !JobState.account(this).equals(reminder.getStringExtra("scope"))) return;
        JSONObject job = JobQueue.game(JobState.list(this), reminder.getStringExtra("game"));
        Intent launch = job == null ? null : getPackageManager().getLaunchIntentForPackage(job.optString("package"));
        if (launch == null) return;
        TextView offer = new TextView(this);
        offer.setText(ui.text("تحب تكمّل اللعبة؟") + " " + job.optString("title"));
        column.addView(offer);
        Button play = new Button(this);
        play.setText(ui.text("العب"));
        play.setOnClickListener(view -> MainActivity.play(this, job.optString("game"), job.optString("package"), job.optString("title")));
        column.addView(play);
    }

    private void history() {
        TextView heading = new TextView(this);
        heading.setText(ui.text("سجل المكتبة لآخر 24 ساعة"));
        column.addView(heading);
        JSONArray events;
        try {
            events = LibraryTools.history(this);
        } catch (JSONException error) {
            return;
        }
        DateFormat format = DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT);
        // The log is kept oldest first.
        for (int index = events.length() - 1; index >= 0; index--) {
            JSONObject event = events.optJSONObject(index);
            TextView line = new TextView(this);
            line.setText(ui.text(switch (event.optString("kind")) {
                case "saved" -> "أُضيفت للمفضلة";
                case "unsaved" -> "أُزيلت من المفضلة";
                case "update" -> "تحدّثت";
                case "uninstall" -> "أُلغي تثبيتها";
                default -> "أُزيلت من المكتبة";
            }) + " · " + event.optString("title") + " · " + format.format(new Date(event.optLong("time"))));
            column.addView(line);
        }
    }
}
