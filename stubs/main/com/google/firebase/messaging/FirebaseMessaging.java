// Stand-in for Firebase Cloud Messaging's client: one random token per install, topics recorded in-process.
package com.google.firebase.messaging;

import com.google.android.gms.tasks.Task;

import java.security.SecureRandom;
import java.util.Base64;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Draws a random token per JVM and keeps topics in memory, whereas Firebase gets the token from
 * its servers.
 */
public final class FirebaseMessaging {
    private static final FirebaseMessaging INSTANCE = new FirebaseMessaging();
    public final Set<String> topics = ConcurrentHashMap.newKeySet();
    private final String token;

    private FirebaseMessaging() {
        byte[] bytes = new byte[32];
        new SecureRandom().nextBytes(bytes);
        token = Base64.getUrlEncoder().withoutPadding().encodeToString(bytes);
    }

    public static FirebaseMessaging getInstance() { return INSTANCE; }

    public Task<Void> subscribeToTopic(String topic) {
        topics.add(topic);
        return new Task<>(null);
    }

    public Task<String> getToken() { return new Task<>(token); }
}
