/*
 * Holds the login token in memory and, when remember is set, also writes it AES-GCM encrypted with
 * an Android Keystore key into private SharedPreferences, together with its IV and the account id.
 * The volatile session caches what save or read produced, so storage is decrypted only when
 * nothing is cached. save, read, restoreAccount and clear all lock the class monitor, while
 * account reads the volatile field without locking.
 */
package com.callalin.quest;

import android.content.Context;
import android.content.SharedPreferences;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;
import android.util.Base64;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.ProviderException;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;

final class TokenStore {
    /**
     * Null means nothing is loaded yet or clear has run.
     */
    private static volatile Session session;
    private static SharedPreferences settings(Context context) {
        return context.getSharedPreferences("quest-auth", Context.MODE_PRIVATE);
    }
    /**
     * The key is created on first use under a fixed alias and reused afterwards; its material
     * stays inside the keystore.
     */
    private static SecretKey key() throws Exception {
        KeyStore store = KeyStore.getInstance("AndroidKeyStore");
        store.load(null);
        if (!store.containsAlias("nexon-session-v2")) {
            KeyGenerator generator = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, "AndroidKeyStore");
            generator.init(new KeyGenParameterSpec.Builder("nexon-session-v2", KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT)
                    .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
                    .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
                    .build());
            generator.generateKey();
        }
        return (SecretKey) store.getKey("nexon-session-v2", null);
    }
    static boolean save(Context context, String token, String account, boolean remember) throws Exception {
        // Alerts are cleared before storing, even when the save below later fails.
        AnnouncementJob.clearAlerts(context);
        token = AccessCode.normalize(token);
        synchronized (TokenStore.class) {
            SharedPreferences.Editor editor = settings(context).edit();
            try {
                if (remember) {
                    Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
                    // No IV is supplied, so the cipher picks a random one; getIV stores it next to
                    // the ciphertext because read needs the same IV.
                    cipher.init(Cipher.ENCRYPT_MODE, key());
                    byte[] encrypted = cipher.doFinal(token.getBytes(StandardCharsets.UTF_8));
                    editor.putString("token", Base64.encodeToString(encrypted, Base64.NO_WRAP))
                            .putString("iv", Base64.encodeToString(cipher.getIV(), Base64.NO_WRAP))
                            .putString("account", account);
                } else {
                    // Without remember, earlier stored values are removed, so the token lives only
                    // in memory and read returns "" after the process restarts.
                    editor.remove("token").remove("iv").remove("account");
                }
                // commit writes synchronously and reports failure, in which case the cached
                // session is left unchanged.
                if (!editor.commit()) return false;
            } catch (GeneralSecurityException | IOException | ProviderException error) {
                return false;
            }
            session = new Session(token, account, remember);
            return true;
        }
    }
    static synchronized String read(Context context) throws Exception {
        // A cached session is returned first, so storage is decrypted only when no session is
        // cached.
        if (session != null) return session.token;
        SharedPreferences preferences = settings(context);
        String encoded = preferences.getString("token", "");
        // An empty result is what QuestApi treats as login required.
        if (encoded.isEmpty()) return "";
        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        // GCM uses a 128-bit tag here; a changed ciphertext or IV makes doFinal throw, and the
        // exception propagates to the caller.
        cipher.init(Cipher.DECRYPT_MODE, key(), new GCMParameterSpec(128, Base64.decode(preferences.getString("iv", ""), Base64.NO_WRAP)));
        String token = new String(cipher.doFinal(Base64.decode(encoded, Base64.NO_WRAP)), StandardCharsets.UTF_8);
        // A session loaded from storage is marked remembered because only remembered logins are
        // stored.
        session = new Session(token, preferences.getString("account", ""), true);
        return token;
    }
    static String account(Context context) {
        Session current = session;
        // With no cached session the stored account is used; it is "" if nothing was remembered.
        return current != null ? current.account : settings(context).getString("account", "");
    }

    static synchronized void restoreAccount(Context context, String token, String account) {
        Session current = session;
        // Only a remembered session for the same token with an empty account is filled, so a reply
        // made with an older token cannot overwrite a newer session.
        if (current != null && current.remembered && current.token.equals(token) && current.account.isEmpty()) {
            if (settings(context).edit().putString("account", account).commit())
                session = new Session(token, account, true);
        }
    }
    /**
     * Removes every key in this preferences file and the cache, but not the keystore key; alerts
     * are cleared after the lock is released.
     */
    static void clear(Context context) { synchronized (TokenStore.class) { settings(context).edit().clear().commit(); session = null; } AnnouncementJob.clearAlerts(context); }
    private static final class Session {
        final String token;
        final String account;
        final boolean remembered;
        Session(String token, String account, boolean remembered) {
            this.token = token; this.account = account; this.remembered = remembered;
        }
    }
}
