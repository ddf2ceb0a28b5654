/*
 * Connects Firebase Cloud Messaging to the inbox. `register` subscribes every device to the public
 * topic and, for a signed-in account, sends the device token to the "push-device" endpoint.
 * `onNewToken` re-sends the token when it changes. A data message whose "inbox" value is "sync"
 * triggers an immediate fetch and delivery through `AnnouncementJob`. If that fails, a retry job
 * is scheduled.
 */
package com.callalin.quest;

import android.content.Context;
import android.util.Log;

import com.google.firebase.messaging.FirebaseMessaging;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONObject;

public final class AtlasMessaging extends FirebaseMessagingService {
    /**
     * A single thread runs the token callbacks, so registrations happen one at a time and off the
     * main thread.
     */
    private static final ExecutorService REGISTRATION = Executors.newSingleThreadExecutor();

    static void register(Context context) {
        Context app = context.getApplicationContext();
        FirebaseMessaging messaging = FirebaseMessaging.getInstance();
        messaging.subscribeToTopic("atlas-public");
        if (JobState.account(app).isEmpty()) return;
        messaging.getToken().addOnSuccessListener(REGISTRATION, token -> bind(app, token));
    }

    private static void bind(Context context, String token) {
        // The account is checked again because it may have signed out between requesting the token
        // and receiving it.
        if (JobState.account(context).isEmpty()) return;
        try {
            DeviceIdentity.initialize();
            QuestApi.request(context, "push-device",
                    new JSONObject().put("token", token), true);
        } catch (Exception ignored) {
            // A failed registration is only logged, and the next periodic job run calls `register`
            // again.
            Log.w("AtlasPush", "Device registration deferred");
        }
    }

    @Override
    public void onNewToken(String token) {
        bind(this, token);
    }

    @Override
    public void onMessageReceived(RemoteMessage message) {
        if (!"sync".equals(message.getData().get("inbox"))) return;
        try {
            DeviceIdentity.initialize();
            String account = JobState.account(this);
            // Uses the same fetch and filter as the periodic job, so hidden and cleared messages
            // stay suppressed.
            JSONObject response = AnnouncementJob.feed(this, account);
            AnnouncementJob.deliver(this, account, response.getJSONArray("messages"));
        } catch (Exception ignored) {
            AnnouncementJob.retry(this);
        }
    }
}
