/*
 * Holds a per-device EC P-256 signing key in the Android Keystore, creating it on first use. The
 * key signs API requests to the quest-v2 endpoint and recovery challenges. `initialize` installs
 * `sign` as the hook `Transfer` uses, so it must run before signed requests are made. Each request
 * signature covers the method, path and query, body hash, token hash, a seconds timestamp, a
 * random nonce and the content type, and is sent in the X-Nexon headers.
 */
package com.callalin.quest;

import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;
import android.util.Base64;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.nio.charset.StandardCharsets;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.PrivateKey;
import java.security.Signature;
import java.security.spec.ECGenParameterSpec;
import java.util.Locale;
import java.util.UUID;

final class DeviceIdentity {
    private static final String ALIAS = "nexon-device-v2";

    /**
     * Synchronized so two threads cannot both see the alias missing and each generate a key.
     */
    private static synchronized KeyStore store() throws Exception {
        KeyStore keyStore = KeyStore.getInstance("AndroidKeyStore");
        keyStore.load(null);
        if (!keyStore.containsAlias(ALIAS)) {
            KeyPairGenerator generator = KeyPairGenerator.getInstance(
                    KeyProperties.KEY_ALGORITHM_EC, "AndroidKeyStore");
            generator.initialize(new KeyGenParameterSpec.Builder(ALIAS,
                    KeyProperties.PURPOSE_SIGN | KeyProperties.PURPOSE_VERIFY)
                    .setAlgorithmParameterSpec(new ECGenParameterSpec("secp256r1"))
                    .setDigests(KeyProperties.DIGEST_SHA256).build());
            generator.generateKeyPair();
        }
        return keyStore;
    }

    static String publicKey() throws Exception {
        // Exports the public key in its standard encoded form as unwrapped Base64.
        return Base64.encodeToString(store().getCertificate(ALIAS).getPublicKey().getEncoded(), Base64.NO_WRAP);
    }

    static void initialize() {
        Transfer.signer = DeviceIdentity::sign;
    }

    /**
     * Returns the SHA-256 digest as 64 lowercase hex characters, each byte padded to two digits.
     */
    static String hash(byte[] value) throws Exception {
        byte[] digest = MessageDigest.getInstance("SHA-256").digest(value);
        StringBuilder hex = new StringBuilder();
        for (byte b : digest) hex.append(String.format(Locale.ROOT, "%02x", b & 0xff));
        return hex.toString();
    }

    static String recoverySignature(String challenge) throws Exception {
        // Accepts only 43 URL-safe Base64 characters, and the fixed prefix keeps the signed text
        // distinct from request canonical strings.
        if (!challenge.matches("[A-Za-z0-9_-]{43}")) throw new IOException("Invalid challenge");
        Signature signature = Signature.getInstance("SHA256withECDSA");
        signature.initSign((PrivateKey) store().getKey(ALIAS, null));
        signature.update(("NEXON-ATLAS-RECOVERY:" + challenge).getBytes(StandardCharsets.UTF_8));
        return Base64.encodeToString(signature.sign(), Base64.NO_WRAP);
    }

    static void sign(HttpURLConnection connection, String token, String method,
                     byte[] body, String contentType) throws IOException {
        // Refuses to sign for any host other than nexonapi.com or any path outside /quest-v2/.
        if (!connection.getURL().getHost().equalsIgnoreCase("nexonapi.com")
                || !connection.getURL().getPath().startsWith("/quest-v2/")) {
            throw new IOException("Unexpected library endpoint");
        }
        try {
            String timestamp = Long.toString(System.currentTimeMillis() / 1000L);
            String nonce = UUID.randomUUID().toString();
            // `getFile` includes the query string, so the signature also covers the query. The
            // token is signed only as a hash, and the fields are joined by newlines in a fixed
            // order that the server must rebuild exactly.
            String canonical = method + '\n' + connection.getURL().getFile()
                    + '\n' + hash(body) + '\n' + hash(token.getBytes(StandardCharsets.UTF_8))
                    + '\n' + timestamp + '\n' + nonce + '\n' + contentType;
            Signature signature = Signature.getInstance("SHA256withECDSA");
            signature.initSign((PrivateKey) store().getKey(ALIAS, null));
            signature.update(canonical.getBytes(StandardCharsets.UTF_8));
            connection.setRequestProperty("X-Nexon-Time", timestamp);
            connection.setRequestProperty("X-Nexon-Nonce", nonce);
            connection.setRequestProperty("X-Nexon-Signature",
                    Base64.encodeToString(signature.sign(), Base64.NO_WRAP));
        } catch (Exception error) {
            throw new IOException("Device identity unavailable", error);
        }
    }
}
