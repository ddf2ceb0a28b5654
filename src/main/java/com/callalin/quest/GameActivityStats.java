/*
 * Queues game events per account in SharedPreferences and uploads them one at a time on a
 * background thread through QuestApi. record stores each event under its id, so recording the same
 * id again overwrites it rather than adding a second copy, and then calls flush. flush drains the
 * current account's store and stops at the first failure other than a 400. An entry is removed
 * only after it is delivered or rejected.
 */
package com.callalin.quest;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONException;
import org.json.JSONObject;

final class GameActivityStats {

    /**
     * A single thread runs flushes one after another, so two drains never send the same store at
     * once.
     */
    private static final ExecutorService worker = Executors.newSingleThreadExecutor();

    static void record(Context base, String scope, String id, String game, String type) {
        // An empty scope means no account, so nothing is stored.
        if (scope.isEmpty()) return;
        Context context = base.getApplicationContext();
        try {
            JSONObject event = new JSONObject()
                    .put("event_id", id)
                    .put("account", scope)
                    .put("game_id", game)
                    .put("kind", type);
            context.getSharedPreferences("game-events-" + scope, Context.MODE_PRIVATE)
                    .edit()
                    .putString(id, event.toString())
                    .apply();
            flush(context);
        } catch (JSONException ignore) {
        }
    }

    static void flush(Context base) {
        Context context = base.getApplicationContext();
        String scope = JobState.account(context);
        if (scope.isEmpty()) return;
        worker.execute(() -> {
            SharedPreferences store = context.getSharedPreferences(
                    "game-events-" + scope, Context.MODE_PRIVATE);
            for (String id : store.getAll().keySet()) {
                // Draining stops if the signed-in account changed, so one account's events are not
                // sent after another account has signed in.
                if (!scope.equals(JobState.account(context))) return;
                try {
                    QuestApi.request(context, "game-event", new JSONObject(
                            store.getString(id, "{}")), true);
                } catch (QuestApi.Failure failure) {
                    // A rejected record can never succeed, so it is dropped like a delivered one.
                    if (failure.status != 400 || !scope.equals(JobState.account(context))) {
                        return;
                    }
                } catch (Exception ignore) {
                    return;
                }
                // Reached after a successful send or a 400 for the same account.
                store.edit().remove(id).apply();
            }
        });
    }
}
