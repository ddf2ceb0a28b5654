// Stand-in for the app's backend at https://nexonapi.com/quest-v2/: an HTTPS server on 127.0.0.1:443
// in a process of its own, working from stubs/api-data.json, driven by commands on its stdin.
package host;

import static java.nio.charset.StandardCharsets.UTF_8;

import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.InetSocketAddress;
import java.net.URI;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyFactory;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.HexFormat;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.Executors;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class ApiServer {
    /** An endpoint's reply: JSON with status 200, or a file's bytes (206 with a Content-Range); it runs under the class lock. */
    interface Endpoint { Object serve(HttpExchange exchange, byte[] body) throws Exception; }

    static final class Failure extends Exception {
        final int status;
        Failure(int status, String code) { super(code); this.status = status; }
    }

    private static final SecureRandom RANDOM = new SecureRandom();
    private static final Map<String, Endpoint> ENDPOINTS = new HashMap<>();
    private static Path file;
    /** The data file's content, and what the server has recorded since the last reset. */
    static JSONObject data, state;

    static {
        ENDPOINTS.put("login", (exchange, body) -> {
            JSONObject in = json(body), account = account(in);
            if (!account.getString("password").equals(in.optString("password"))) throw new Failure(401, "invalid_login");
            String id = account.getString("id"), key = in.optString("device_key");
            JSONObject devices = state.getJSONObject("devices");
            if (devices.has(id) && !devices.getString(id).equals(key)) throw new Failure(403, "different_device");
            try {
                publicKey(key);
            } catch (Exception error) {
                throw new Failure(401, "invalid_device_proof");
            }
            devices.put(id, key);
            return session(account);
        });
        ENDPOINTS.put("me", (exchange, body) -> new JSONObject().put("user", user(signedIn(exchange, body))));
        ENDPOINTS.put("recovery-challenge", (exchange, body) -> {
            String id = account(json(body)).getString("id"), challenge = random();
            if (!state.getJSONObject("devices").has(id)) throw new Failure(401, "invalid_login");
            state.getJSONObject("challenges").put(id, challenge);
            return new JSONObject().put("challenge", challenge);
        });
        ENDPOINTS.put("recover", (exchange, body) -> {
            JSONObject in = json(body), account = account(in);
            String id = account.getString("id");
            // A challenge serves one attempt, right or wrong.
            Object issued = state.getJSONObject("challenges").remove(id);
            if (issued == null || !issued.equals(in.optString("challenge"))
                    || !verify(state.getJSONObject("devices").getString(id), "NEXON-ATLAS-RECOVERY:" + issued, in.optString("signature")))
                throw new Failure(403, "different_device");
            return session(account);
        });
        ENDPOINTS.put("announcements", (exchange, body) -> messages(""));
        ENDPOINTS.put("my-announcements", (exchange, body) -> messages(signedIn(exchange, body).getString("id")));
        ENDPOINTS.put("hide-announcement", (exchange, body) -> {
            String id = signedIn(exchange, body).getString("id");
            recorded("hidden").put(id + ':' + json(body).getLong("id"), true);
            return new JSONObject();
        });
        ENDPOINTS.put("push-device", (exchange, body) -> {
            String id = signedIn(exchange, body).getString("id");
            recorded("push").put(id, json(body).getString("token"));
            return new JSONObject();
        });
        ENDPOINTS.put("app-release", (exchange, body) -> release());
        ENDPOINTS.put("my-app-release", (exchange, body) -> {
            signedIn(exchange, body);
            return release();
        });
        ENDPOINTS.put("catalog", (exchange, body) -> {
            String id = signedIn(exchange, body).getString("id");
            JSONArray games = new JSONArray(data.getJSONArray("games").toString());
            for (int i = 0; i < games.length(); i++) {
                JSONObject game = games.getJSONObject(i);
                game.put("unlocked", unlocked(game, id)).remove("unlocked_for");
                JSONArray files = game.getJSONArray("files");
                long total = 0;
                // Size and digest come from the built file unless the data names another digest.
                for (int f = 0; f < files.length(); f++) {
                    byte[] content = Files.readAllBytes(gameFile(files.getJSONObject(f)));
                    files.getJSONObject(f).put("bytes", content.length).put("sha256", files.getJSONObject(f).optString("sha256", hash(content)));
                    total += content.length;
                }
                // A locked game advertises its size: the data's where it gives one, else its files'.
                if (!game.getBoolean("unlocked")) game.put("download_bytes", game.optLong("download_bytes", total));
            }
            return new JSONObject().put("games", games);
        });
        // A game's file, whole or from the Range's start; served at data's file_rate bytes a second.
        ENDPOINTS.put("games/", (exchange, body) -> {
            String id = signedIn(exchange, body).getString("id"), url = exchange.getRequestURI().getPath().substring(10);
            if (data.optBoolean("files_offline")) throw new Failure(503, "server_busy");
            JSONArray games = data.getJSONArray("games");
            for (int i = 0; i < games.length(); i++) {
                JSONArray files = games.getJSONObject(i).getJSONArray("files");
                for (int f = 0; f < files.length(); f++) {
                    if (!files.getJSONObject(f).getString("url").equals(url)) continue;
                    if (!unlocked(games.getJSONObject(i), id)) throw new Failure(403, "game_access_required");
                    byte[] content = Files.readAllBytes(gameFile(files.getJSONObject(f)));
                    String range = exchange.getRequestHeaders().getFirst("Range");
                    int from = range == null ? 0 : Integer.parseInt(range.replaceFirst("^bytes=(\\d+)-$", "$1"));
                    if (from >= content.length) throw new Failure(416, "invalid_range");
                    exchange.getResponseHeaders().set("Content-Type", "application/vnd.android.package-archive");
                    if (range != null) exchange.getResponseHeaders().set("Content-Range", "bytes " + from + "-" + (content.length - 1) + "/" + content.length);
                    return Arrays.copyOfRange(content, from, content.length);
                }
            }
            throw new Failure(404, "not_found");
        });
        ENDPOINTS.put("game-event", (exchange, body) -> {
            String id = signedIn(exchange, body).getString("id");
            JSONObject in = json(body);
            boolean known = false;
            for (int i = 0; i < data.getJSONArray("games").length(); i++)
                known |= data.getJSONArray("games").getJSONObject(i).getString("id").equals(in.optString("game_id"));
            if (!known || !id.equals(in.optString("account")) || !in.optString("event_id").matches("[\\w-]{1,80}")
                    || !in.optString("kind").matches("[a-z_]{1,40}"))
                throw new Failure(400, "invalid_event");
            state.getJSONObject("events").put(in.getString("event_id"), in);
            return new JSONObject();
        });
    }

    /** The state's object under the key, made on first use. */
    private static JSONObject recorded(String key) throws JSONException {
        if (!state.has(key)) state.put(key, new JSONObject());
        return state.getJSONObject(key);
    }

    /** The public messages and the account's, less those it hid, newest first. */
    private static JSONObject messages(String account) throws Exception {
        JSONArray all = data.getJSONArray("messages"), shown = new JSONArray();
        for (int i = all.length() - 1; i >= 0; i--) {
            JSONObject message = all.getJSONObject(i);
            String owner = message.optString("account");
            if ((owner.isEmpty() || owner.equals(account)) && !recorded("hidden").has(account + ':' + message.get("id")))
                shown.put(message);
        }
        return new JSONObject().put("messages", shown);

    }

    private static boolean unlocked(JSONObject game, String account) throws JSONException {
        JSONArray accounts = game.getJSONArray("unlocked_for");
        for (int i = 0; i < accounts.length(); i++) if (accounts.getString(i).equals(account)) return true;
        return false;
    }

    private static Path gameFile(JSONObject file) throws JSONException {
        return Path.of(System.getProperty("quest.games"), file.getString("path"));
    }

    public static void main(String[] args) throws Exception {
        file = Path.of(System.getProperty("quest.data", args.length > 0 ? args[0] : ""));
        reset();
        char[] password = System.getProperty("quest.tls.password").toCharArray();
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (InputStream input = Files.newInputStream(Path.of(System.getProperty("quest.tls")))) {
            keys.load(input, password);
        }
        KeyManagerFactory managers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        managers.init(keys, password);
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(managers.getKeyManagers(), null, null);
        HttpsServer server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(tls));
        server.createContext("/quest-v2/", ApiServer::handle);
        server.createContext("/quest-app-", ApiServer::apk);
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
        BufferedReader input = new BufferedReader(new InputStreamReader(System.in, UTF_8));
        System.out.println("ok");
        for (String line; (line = input.readLine()) != null; ) {
            String answer;
            try {
                answer = answer(line);
            } catch (Exception error) {
                answer = "error " + error;
            }
            System.out.println(answer);
        }
        System.exit(0);
    }

    private static synchronized String answer(String line) throws Exception {
        if (line.equals("state")) return state.toString();
        if (line.equals("reset")) {
            reset();
        } else if (line.startsWith("data ")) {
            JSONObject changes = new JSONObject(line.substring(5));
            for (Iterator<String> keys = changes.keys(); keys.hasNext(); ) {
                String key = keys.next();
                data.put(key, changes.get(key));
            }
        } else {
            return "error unknown command";
        }
        return "ok";
    }

    private static void reset() throws Exception {
        data = new JSONObject(Files.readString(file));
        state = new JSONObject().put("devices", new JSONObject()).put("tokens", new JSONObject())
                .put("challenges", new JSONObject()).put("requests", new JSONArray()).put("events", new JSONObject());
    }

    private static void handle(HttpExchange exchange) throws IOException {
        int status = 200, rate = 0;
        Object reply;
        try {
            byte[] body = exchange.getRequestBody().readAllBytes();
            Endpoint endpoint = ENDPOINTS.get(exchange.getRequestURI().getPath().substring("/quest-v2/".length()).replaceFirst("/.*", "/"));
            synchronized (ApiServer.class) {
                state.getJSONArray("requests").put(new JSONObject().put("method", exchange.getRequestMethod())
                        .put("path", exchange.getRequestURI().toString()).put("range", exchange.getRequestHeaders().getFirst("Range")));
                // A "down" key set through the data command makes the server answer as if it were down.
                if (data.optBoolean("down")) throw new Failure(503, "server_busy");
                if (endpoint == null) throw new Failure(404, "not_found");
                reply = endpoint.serve(exchange, body);
                if (reply instanceof byte[]) rate = data.optInt("file_rate");
            }
            if (exchange.getResponseHeaders().containsKey("Content-Range")) status = 206;
        } catch (Failure failure) {
            status = failure.status;
            reply = "{\"error\":" + JSONObject.quote(failure.getMessage()) + "}";
        } catch (Exception error) {
            error.printStackTrace();
            status = 500;
            reply = "{\"error\":\"server_error\"}";
        }
        byte[] bytes = reply instanceof byte[] ? (byte[]) reply : reply.toString().getBytes(UTF_8);
        if (!(reply instanceof byte[])) exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, bytes.length);
        int piece = rate > 0 ? Math.max(1, rate / 10) : Math.max(1, bytes.length);
        try (OutputStream output = exchange.getResponseBody()) {
            for (int at = 0; at < bytes.length; at += piece) {
                if (at > 0) try {
                    Thread.sleep(100);
                } catch (InterruptedException error) {
                    throw new IOException(error);
                }
                output.write(bytes, at, Math.min(piece, bytes.length - at));
                output.flush();
            }
        }
    }

    /** The release APKs that the build makes, public like the app's own download page. */
    private static void apk(HttpExchange exchange) throws IOException {
        Path apk = update(exchange.getRequestURI().getPath());
        try (OutputStream output = exchange.getResponseBody()) {
            if (!Files.isRegularFile(apk)) {
                exchange.sendResponseHeaders(404, -1);
                return;
            }
            exchange.sendResponseHeaders(200, Files.size(apk));
            Files.copy(apk, output);
        }
    }

    private static Path update(String path) {
        return Path.of(System.getProperty("quest.update"), Path.of(path).getFileName().toString());
    }

    /** The data file's release, with the size and SHA-256 of the APK at its URL where it gives none. */
    private static JSONObject release() throws Exception {
        if (!data.has("release")) throw new Failure(404, "not_found");
        JSONObject release = new JSONObject(data.getJSONObject("release").toString());
        Path apk = update(new URI(release.getString("url")).getPath());
        if (!release.has("bytes")) release.put("bytes", Files.size(apk));
        if (!release.has("sha256")) release.put("sha256", hash(Files.readAllBytes(apk)));
        return release;
    }

    static JSONObject json(byte[] body) throws Failure {
        try {
            return new JSONObject(new String(body, UTF_8));
        } catch (JSONException error) {
            throw new Failure(400, "invalid_request");
        }
    }

    /** The account named by the request's email. */
    static JSONObject account(JSONObject in) throws Exception {
        String email = in.optString("email").trim();
        if (!email.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+")) throw new Failure(400, "invalid_email");
        JSONArray accounts = data.getJSONArray("accounts");
        for (int i = 0; i < accounts.length(); i++) {
            if (accounts.getJSONObject(i).getString("email").equalsIgnoreCase(email)) return accounts.getJSONObject(i);
        }
        throw new Failure(401, "invalid_login");
    }

    /**
     * The account of an authenticated request: a token this server issued, and the device
     * signature over the text DeviceIdentity.sign builds, made with the account's bound key.
     */
    static JSONObject signedIn(HttpExchange exchange, byte[] body) throws Exception {
        Headers headers = exchange.getRequestHeaders();
        String bearer = String.valueOf(headers.getFirst("Authorization"));
        String token = bearer.startsWith("Bearer ") ? bearer.substring(7) : "";
        String id = state.getJSONObject("tokens").optString(token, null);
        if (id == null) throw new Failure(401, "login_required");
        String canonical = exchange.getRequestMethod() + '\n' + exchange.getRequestURI() + '\n' + hash(body)
                + '\n' + hash(token.getBytes(UTF_8)) + '\n' + headers.getFirst("X-Nexon-Time")
                + '\n' + headers.getFirst("X-Nexon-Nonce") + '\n';
        if (!verify(state.getJSONObject("devices").getString(id), canonical, headers.getFirst("X-Nexon-Signature")))
            throw new Failure(401, "invalid_device_proof");
        JSONArray accounts = data.getJSONArray("accounts");
        for (int i = 0; i < accounts.length(); i++) {
            if (accounts.getJSONObject(i).getString("id").equals(id)) return accounts.getJSONObject(i);
        }
        throw new Failure(401, "login_required");
    }

    static JSONObject user(JSONObject account) throws Exception {
        return new JSONObject().put("id", account.get("id")).put("email", account.get("email")).put("name", account.get("name"));
    }

    private static JSONObject session(JSONObject account) throws Exception {
        String token = random();
        state.getJSONObject("tokens").put(token, account.getString("id"));
        return new JSONObject().put("token", token).put("user", user(account));
    }

    private static String random() {
        byte[] bytes = new byte[32];
        RANDOM.nextBytes(bytes);
        return Base64.getUrlEncoder().withoutPadding().encodeToString(bytes);
    }

    private static String hash(byte[] value) throws Exception {
        return HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(value));
    }

    private static PublicKey publicKey(String key) throws Exception {
        return KeyFactory.getInstance("EC").generatePublic(new X509EncodedKeySpec(Base64.getDecoder().decode(key)));
    }

    private static boolean verify(String key, String text, String signature) {
        try {
            Signature verifier = Signature.getInstance("SHA256withECDSA");
            verifier.initVerify(publicKey(key));
            verifier.update(text.getBytes(UTF_8));
            return verifier.verify(Base64.getDecoder().decode(signature));
        } catch (Exception error) {
            return false;
        }
    }

    // The host side: tests and the start drive one server process per JVM.
    private static Process child;
    private static BufferedWriter commands;
    private static BufferedReader answers;

    public static void start() { command(null); }

    /**
     * Sends one command line and returns the answer line, starting the server first if needed.
     * Copies of this class in Robolectric sandboxes hand over to the system class loader's copy,
     * so the JVM has one server.
     */
    public static String command(String line) {
        try {
            ClassLoader system = ClassLoader.getSystemClassLoader();
            if (ApiServer.class.getClassLoader() != system) {
                return (String) Class.forName(ApiServer.class.getName(), true, system)
                        .getMethod("command", String.class).invoke(null, line);
            }
            synchronized (ApiServer.class) {
                if (child == null) {
                    child = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "java").toString(),
                            "-cp", System.getProperty("java.class.path"),
                            "-Dquest.tls=" + System.getProperty("quest.tls"),
                            "-Dquest.tls.password=" + System.getProperty("quest.tls.password"),
                            "-Dquest.data=" + System.getProperty("quest.data"),
                            "-Dquest.update=" + System.getProperty("quest.update"),
                            "-Dquest.games=" + System.getProperty("quest.games"), ApiServer.class.getName())
                            .redirectError(ProcessBuilder.Redirect.INHERIT).start();
                    Runtime.getRuntime().addShutdownHook(new Thread(child::destroy));
                    commands = new BufferedWriter(new OutputStreamWriter(child.getOutputStream(), UTF_8));
                    answers = new BufferedReader(new InputStreamReader(child.getInputStream(), UTF_8));
                    if (!"ok".equals(answers.readLine())) throw new IOException("API server did not start");
                }
                if (line == null) return null;
                commands.write(line + "\n");
                commands.flush();
                return answers.readLine();
            }
        } catch (Exception error) {
            throw new IllegalStateException("API server stand-in failed", error);
        }
    }

    public static JSONObject state() {
        try {
            return new JSONObject(command("state"));
        } catch (JSONException error) {
            throw new IllegalStateException(error);
        }
    }
}
