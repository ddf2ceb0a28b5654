/*
 * Sends JSON requests to a fixed base URL and returns the parsed JSON reply, turning HTTP error
 * statuses into a Failure that carries the server's error code and the status. Authenticated calls
 * take the token from TokenStore, add it as a bearer header and have DeviceIdentity sign the exact
 * method and body bytes. Login and device recovery build their bodies, call request, then pass the
 * reply to session, which stores the token and registers messaging before returning the user
 * object. message turns any exception into user-facing text, giving specific text only for known
 * Failure codes.
 */
package com.callalin.quest;

import android.content.Context;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.nio.charset.StandardCharsets;

import org.json.JSONObject;

final class QuestApi {
    static final String BASE = "https://nexonapi.com/quest-v2/";
    private static final int MAX_RESPONSE_BYTES = 1024 * 1024;
    static JSONObject request(Context context, String path, JSONObject body, boolean authenticated) throws Exception {
        // Only lowercase letters and hyphens pass, so the path cannot add slashes, dots or a query
        // to BASE: "recovery-challenge" is accepted, while "me/x" throws before any connection
        // opens.
        if (!path.matches("[a-z-]+")) throw new IOException("Invalid API path");
        HttpURLConnection connection = (HttpURLConnection) Transfer.secure(BASE + path, false).openConnection();
        connection.setConnectTimeout(15000);
        connection.setReadTimeout(30000);
        connection.setInstanceFollowRedirects(false);
        connection.setRequestMethod(body == null ? "GET" : "POST");
        // The payload is built before signing so the signature covers the same bytes that are
        // written later; a GET is signed over an empty array.
        byte[] payload = body == null ? new byte[0] : body.toString().getBytes(StandardCharsets.UTF_8);
        String token = "";
        connection.setRequestProperty("Accept", "application/json");
        connection.setRequestProperty("Accept-Encoding", "identity");
        if (authenticated) {
            token = TokenStore.read(context);
            // A missing token fails without a network call, as "login_required" with status 401,
            // which message maps to the session-expired text.
            if (token.isEmpty()) throw new Failure("login_required", 401);
            connection.setRequestProperty("Authorization", "Bearer " + token);
            // Headers must be set here, before the output stream or response code connects the
            // request, because HttpURLConnection rejects header changes once connected.
            DeviceIdentity.sign(connection, token, connection.getRequestMethod(), payload, "");
        }
        try {
            if (body != null) {
                connection.setDoOutput(true);
                // Fixed-length streaming sends a Content-Length equal to the payload size instead
                // of buffering the body first.
                connection.setFixedLengthStreamingMode(payload.length);
                connection.setRequestProperty("Content-Type", "application/json");
                try (OutputStream output = connection.getOutputStream()) {
                    output.write(payload);
                }
            }
            int status = connection.getResponseCode();
            // Because redirects are not followed, any 3xx reply ends the call here rather than
            // reaching another address.
            if (status >= 300 && status < 400) throw new IOException("API redirects are not accepted");
            // For error statuses the error stream is read, so the server's JSON error body can
            // still be parsed into a Failure code.
            InputStream stream = status >= 400 ? connection.getErrorStream() : connection.getInputStream();
            if (stream == null) throw new IOException("Empty API response");
            ByteArrayOutputStream buffer = new ByteArrayOutputStream();
            byte[] chunk = new byte[4096];
            int read;
            try (InputStream input = stream) {
                while ((read = input.read(chunk)) != -1) {
                    // The cap is checked before each write: a buffer holding 1,048,000 bytes plus
                    // a 4096-byte chunk would exceed 1,048,576 and throws, so memory stays
                    // bounded.
                    if (buffer.size() + read > MAX_RESPONSE_BYTES) throw new IOException("API response too large");
                    buffer.write(chunk, 0, read);
                }
            }
            // A body that is not JSON throws JSONException here, which message reports with the
            // generic connection text.
            JSONObject json = new JSONObject(new String(buffer.toByteArray(), StandardCharsets.UTF_8));
            // A reply without an "error" field becomes "server_error", which has no case in
            // message and so falls to the generic text.
            if (status >= 400) throw new Failure(json.optString("error", "server_error"), status);
            if (authenticated && path.equals("me")) {
                // restoreAccount changes nothing unless the cached session is remembered, holds
                // this same token and has no account id yet.
                TokenStore.restoreAccount(context, token, json.getJSONObject("user").getString("id"));
            }
            return json;
        } finally {
            // Runs on every exit path, including the Failures thrown above.
            connection.disconnect();
        }
    }
    static JSONObject login(Context context, String email, String password, boolean remember) throws Exception {
        JSONObject body = new JSONObject()
                .put("email", email)
                .put("password", password)
                .put("device_key", DeviceIdentity.publicKey());
        // Sent unauthenticated; the device's public key goes along with the credentials.
        return session(context, request(context, "login", body, false), remember);
    }
    /**
     * Signs in without the password on the device whose key the account is bound to: the server's
     * challenge is signed with that key and the reply is the login reply.
     */
    static JSONObject recover(Context context, String email, boolean remember) throws Exception {
        // Two round trips: fetch a challenge for the email, then return it with a signature made
        // by the device key.
        String challenge = request(context, "recovery-challenge", new JSONObject().put("email", email), false).getString("challenge");
        JSONObject body = new JSONObject().put("email", email).put("challenge", challenge)
                .put("signature", DeviceIdentity.recoverySignature(challenge));
        return session(context, request(context, "recover", body, false), remember);
    }
    private static JSONObject session(Context context, JSONObject response, boolean remember) throws Exception {
        // Only the "user" object is returned to callers; the token stays in TokenStore.
        JSONObject user = response.getJSONObject("user");
        if (!TokenStore.save(context, response.getString("token"), user.getString("id"), remember)) {
            throw new IOException("تعذر حفظ الجلسة بأمان. أعد المحاولة.");
        }
        // Messaging is registered only after the session has been saved.
        AtlasMessaging.register(context);
        return user;
    }
    /**
     * Anything that is not a Failure, including plain IOExceptions and JSON errors, gets the final
     * generic message.
     */
    static String message(Exception error) {
        if (error instanceof Failure) {
            switch (((Failure) error).code) {
                case "invalid_login": return "البريد أو كلمة المرور غير صحيحة، أو الحساب موقوف.";
                case "invalid_email": return "تحقق من كتابة البريد الإلكتروني.";
                case "password_length_15_256": return "استخدم كلمة مرور من 15 حرفًا إلى 256 حرفًا.";
                case "invalid_device_proof": return "تعذر التحقق من الجهاز. تأكد أن وقت النظارة مضبوط تلقائيًا.";
                case "different_device": return "الحساب مرتبط بجهاز آخر. اطلب من الإدارة نقل الارتباط.";
                case "too_many_attempts": return "محاولات كثيرة. انتظر دقيقة ثم حاول.";
                case "game_access_required": return "تحتاج عضوية فعالة أو مفتاحًا خاصًا بهذه اللعبة.";
                case "membership_requires_admin": return "العضوية موقوفة. تواصل مع الإدارة قبل التفعيل.";
                case "login_required": return "انتهت جلسة الدخول. سجّل الدخول مجددًا.";
                case "server_busy": return "الخدمة مشغولة الآن. حاول بعد قليل.";
                case "account_cannot_be_created": return "تعذر إنشاء الحساب بهذه البيانات. جرّب تسجيل الدخول أو تواصل مع الإدارة.";
                case "activation_key_unavailable": return "المفتاح مستخدم أو ملغي أو انتهت مهلة تفعيله.";
                case "invalid_name": return "اكتب اسمًا من حرفين إلى 100 حرف.";
                case "invalid_activation_key": return "انسخ مفتاح ATLAS كاملًا كما وصلك.";
            }
        }
        return "تعذر الاتصال. تحقق من الإنترنت وحاول مجددًا.";
    }
    /**
     * Extending IOException lets server errors travel through the same throws clauses as network
     * errors; the code also becomes the exception message.
     */
    static final class Failure extends IOException {
        final String code;
        final int status;
        Failure(String code, int status) { super(code); this.code = code; this.status = status; }
    }
}
