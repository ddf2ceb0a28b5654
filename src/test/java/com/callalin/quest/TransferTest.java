/*
 * Tests Transfer.download and Transfer.secure against a local HTTPS server, started once per class
 * on a free loopback port. The server serves a 300,000-byte block seeded with a fixed value, so
 * every run has the same bytes and the same SHA-256. The handler records each request's Range and
 * Authorization headers in seen and counts requests, which lets tests check both what the client
 * sent and whether it sent anything at all. Each test gets a fresh temporary folder for the
 * destination and its .part file, and DownloadIssue.classify maps thrown errors to categories.
 */
package com.callalin.quest;

import static org.junit.Assert.*;

import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.file.Files;
import java.security.KeyStore;
import java.util.Arrays;
import java.util.Random;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class TransferTest {
    /**
     * Filled once from Random(7); hash holds Transfer.sha256 of these bytes, which every complete
     * download must match.
     */
    private static final byte[] DATA = new byte[300_000];
    private static HttpsServer server;
    private static String hash;
    /**
     * volatile because the server's dispatcher thread writes these fields while the test thread
     * reads them.
     */
    private static volatile String seen;
    private static volatile int requests;
    @Rule public TemporaryFolder folder = new TemporaryFolder();

    @BeforeClass public static void start() throws Exception {
        new Random(7).nextBytes(DATA);
        File data = File.createTempFile("data", null);
        Files.write(data.toPath(), DATA);
        hash = Transfer.sha256(data);
        // The keystore path and password come from the quest.tls and quest.tls.password system
        // properties; if the password property is missing, toCharArray throws a
        // NullPointerException here.
        char[] password = System.getProperty("quest.tls.password").toCharArray();
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(System.getProperty("quest.tls"))) { keys.load(in, password); }
        KeyManagerFactory factory = KeyManagerFactory.getInstance("PKIX");
        factory.init(keys, password);
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(factory.getKeyManagers(), null, null);
        // Port 0 lets the operating system pick a free port; url reads the chosen port back from
        // getAddress.
        server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(tls));
        // file honours Range; short sends half the file and ends cleanly; anything else is 503.
        server.createContext("/quest-v2/", exchange -> {
            requests++;
            String range = exchange.getRequestHeaders().getFirst("Range"), path = exchange.getRequestURI().getPath();
            seen = range + " " + exchange.getRequestHeaders().getFirst("Authorization");
            // Keeps only the digits of the Range header, so bytes=1000- gives a start of 1000;
            // with no header the reply starts at 0.
            int from = range == null ? 0 : Integer.parseInt(range.replaceAll("\\D", ""));
            // /file sends from the range start to the end. /short sends the first 150,000 bytes,
            // half of DATA, and ends without error, so only the length shows the cut. Any other
            // path gets a null body.
            byte[] body = path.endsWith("/file") ? Arrays.copyOfRange(DATA, from, DATA.length)
                    : path.endsWith("/short") ? Arrays.copyOf(DATA, DATA.length / 2) : null;
            if (body == null) exchange.sendResponseHeaders(503, -1);
            else {
                // A length of 0 means a chunked reply. Status 206 is sent only when a start above
                // zero was asked for.
                exchange.sendResponseHeaders(from > 0 ? 206 : 200, 0);
                try (OutputStream out = exchange.getResponseBody()) { out.write(body); }
            }
            exchange.close();
        });
        server.start();
    }

    @AfterClass public static void stop() { server.stop(0); }

    private static URL url(String name) {
        // Requests use the API host name with the server's port, so the run must resolve that name
        // to this machine and the client must accept the server's certificate for it.
        try { return new URL("https://nexonapi.com:" + server.getAddress().getPort() + "/quest-v2/" + name); }
        catch (IOException e) { throw new AssertionError(e); }
    }

    @Test public void resumesSavedPartAndKeepsVerifiedFile() throws Exception {
        // A 1000-byte .part file beside the destination imitates an interrupted earlier download;
        // the destination is named after the expected hash.
        File destination = new File(folder.getRoot(), hash + ".apk"), part = new File(destination + ".part");
        Files.write(part.toPath(), Arrays.copyOf(DATA, 1000));
        long[] last = new long[2];
        // Returns true when it fetched the file. The progress callback's last call must report
        // both read and total at the full 300,000.
        assertTrue(Transfer.download(url("file"), "t", destination, DATA.length, hash,
                (read, total) -> { last[0] = read; last[1] = total; }, false));
        // Shows the resume: the client asked from byte 1000, the saved part's length, and sent the
        // token as a Bearer header.
        assertEquals("bytes=1000- Bearer t", seen);
        assertArrayEquals(DATA, Files.readAllBytes(destination.toPath()));
        assertArrayEquals(new long[] {DATA.length, DATA.length}, last);
        assertFalse(part.exists());
        int before = requests;
        // With the verified file already in place, the call returns false and makes no request,
        // which both the unchanged counter and the failing progress callback check.
        assertFalse(Transfer.download(url("file"), "t", destination, DATA.length, hash, (read, total) -> fail(), false));
        assertEquals(before, requests);
    }

    /**
     * Returns the category of the error that download throws; a download that completes fails the
     * test instead.
     */
    private DownloadIssue failure(String name, String sha, File destination) {
        try {
            Transfer.download(url(name), "t", destination, DATA.length, sha, (read, total) -> {}, false);
        } catch (Exception error) {
            return DownloadIssue.classify(error);
        }
        throw new AssertionError("no failure");
    }

    @Test public void failuresAreClassified() throws Exception {
        File destination = new File(folder.getRoot(), "x.apk"), part = new File(destination + ".part");
        // A digest the data cannot have gives INTEGRITY, and neither the part file nor the
        // destination is left behind.
        assertEquals(DownloadIssue.INTEGRITY, failure("file", "0".repeat(64), destination));
        assertFalse(part.exists() || destination.exists());
        // busy falls into the handler's 503 branch and is classified SERVER.
        assertEquals(DownloadIssue.SERVER, failure("busy", hash, destination));
        // short ends cleanly at half length and counts as NETWORK. Unlike the integrity case, the
        // 150,000-byte part is kept for a later resume.
        assertEquals(DownloadIssue.NETWORK, failure("short", hash, destination));
        assertEquals(DATA.length / 2, part.length());
        // A plain http address is refused with an IOException before any transfer.
        assertThrows(IOException.class, () -> Transfer.secure("http://nexonapi.com/quest-v2/file", false));
    }
}
