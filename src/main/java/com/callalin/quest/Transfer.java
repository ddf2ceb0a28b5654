package com.callalin.quest;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.security.MessageDigest;

/**
 * URL checks, file digests and resumable downloads that are verified before they replace a file.
 */
final class Transfer {
    interface Signer {
        void sign(HttpURLConnection connection, String token, String method, byte[] body, String contentType) throws IOException;
    }
    interface Progress {
        void progress(long read, long total) throws IOException;
    }
    /**
     * Signs download requests once DeviceIdentity.initialize has run; null sends them unsigned.
     */
    static volatile Signer signer;

    /**
     * Parses the URL; only https is accepted unless plain http is allowed.
     */
    static URL secure(String url, boolean allowHttp) throws IOException {
        URL parsed = new URL(url);
        if (!parsed.getProtocol().equals("https") && !(allowHttp && parsed.getProtocol().equals("http")))
            throw new IOException("Insecure URL");
        return parsed;
    }

    static boolean sameOrigin(URL a, URL b) {
        return a.getProtocol().equals(b.getProtocol()) && a.getHost().equalsIgnoreCase(b.getHost())
                && (a.getPort() < 0 ? a.getDefaultPort() : a.getPort()) == (b.getPort() < 0 ? b.getDefaultPort() : b.getPort());
    }

    /**
     * Lowercase hex SHA-256 of the file's content.
     */
    static String sha256(File file) throws Exception {
        MessageDigest digest = MessageDigest.getInstance("SHA-256");
        try (InputStream input = new FileInputStream(file)) {
            byte[] chunk = new byte[131072];
            for (int read; (read = input.read(chunk)) != -1; ) digest.update(chunk, 0, read);
        }
        return String.format("%064x", new BigInteger(1, digest.digest()));
    }

    /**
     * Fetches url into destination through destination.part, resuming a saved part with a Range
     * request. Returns false when destination already has the expected size and digest.
     */
    static boolean download(URL url, String auth, File destination, long bytes, String sha256,
                            Progress progress, boolean allowHttp) throws Exception {
        if (destination.isFile() && destination.length() == bytes && sha256(destination).equals(sha256)) return false;
        File part = new File(destination.getPath() + ".part");
        // A part longer than the file cannot be resumed.
        if (part.length() > bytes) Files.delete(part.toPath());
        long read = part.length();
        // A full part left by an interrupted check is verified without a request.
        if (read < bytes) {
            HttpURLConnection connection = (HttpURLConnection) secure(url.toExternalForm(), allowHttp).openConnection();
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(30000);
            // Redirects are never followed, so the token and signature go only to this URL.
            connection.setInstanceFollowRedirects(false);
            connection.setRequestProperty("Accept-Encoding", "identity");
            connection.setRequestProperty("Authorization", "Bearer " + auth);
            if (read > 0) connection.setRequestProperty("Range", "bytes=" + read + "-");
            Signer hook = signer;
            if (hook != null) hook.sign(connection, auth, "GET", new byte[0], "");
            try {
                int status = connection.getResponseCode();
                if (status != 200 && status != 206) throw new IOException("Download http " + status);
                // A 200 answer carries the whole file, so the part starts over.
                if (status == 200) read = 0;
                if (destination.getAbsoluteFile().getParentFile().getUsableSpace() < bytes - read)
                    throw new IOException("Insufficient storage");
                try (InputStream input = connection.getInputStream();
                     OutputStream output = new FileOutputStream(part, read > 0)) {
                    byte[] chunk = new byte[131072];
                    for (int count; (count = input.read(chunk)) != -1; ) {
                        if (read + count > bytes) throw new IOException("Download larger than expected");
                        output.write(chunk, 0, count);
                        read += count;
                        progress.progress(read, bytes);
                    }
                }
            } finally {
                connection.disconnect();
            }
            // The part is kept, so the next attempt resumes from here.
            if (read < bytes) throw new IOException("Download incomplete; " + read + " of " + bytes + " bytes");
        }
        if (!sha256(part).equals(sha256)) {
            Files.delete(part.toPath());
            throw new IOException("File verification failed: " + destination.getName());
        }
        Files.move(part.toPath(), destination.toPath(), StandardCopyOption.REPLACE_EXISTING);
        return true;
    }
}
