package com.callalin.quest;

import android.content.Context;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;

import org.json.JSONObject;

/**
 * The code writes its strings in Arabic. On a device in any other language, text() gives the
 * English that assets/ui-en.json keeps under the exact Arabic, or the Arabic when it has none.
 */
final class UiLanguage {
    private static JSONObject english;
    private final String current;

    UiLanguage(Context context) {
        current = "ar".equals(context.getResources().getConfiguration().getLocales().get(0).getLanguage()) ? "ar" : "en";
        if (current.equals("en")) load(context);
    }

    String current() { return current; }

    String text(String arabic) {
        return current.equals("ar") ? arabic : english.optString(arabic, arabic);
    }

    private static synchronized void load(Context context) {
        if (english != null) return;
        try (InputStream in = context.getAssets().open("ui-en.json")) {
            english = new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
        } catch (Exception error) {
            english = new JSONObject();
        }
    }
}
