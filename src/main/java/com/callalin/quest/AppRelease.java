/*
 * Builds an application release from a server JSON object and rejects it with an `IOException`
 * unless every field passes strict format checks.
 */
package com.callalin.quest;

import java.io.IOException;
import java.net.URI;

import org.json.JSONObject;

final class AppRelease {
    final long code;
    final String sha;
    final long bytes;
    final String name;
    final String url;

    AppRelease(JSONObject release) throws Exception {
        code = release.getLong("version_code");
        bytes = release.getLong("bytes");
        name = release.getString("version_name");
        sha = release.getString("sha256");
        url = release.getString("url");
        URI uri = new URI(url);
        // Size must be 1 byte to 128 MiB, and the checksum must be 64 lowercase hex digits. The
        // URL must be plain HTTPS on nexonapi.com with no explicit port, credentials, query or
        // fragment, and its path must name a "quest-app-….apk" file.
        if (code < 1 || bytes < 1 || bytes > 134217728L
                || !name.matches("[A-Za-z0-9.-]{1,40}") || !sha.matches("[0-9a-f]{64}")
                || !"https".equals(uri.getScheme()) || !"nexonapi.com".equals(uri.getHost())
                || uri.getPort() != -1 || uri.getUserInfo() != null
                || uri.getRawQuery() != null || uri.getFragment() != null
                || !uri.getPath().matches("/quest-app-[A-Za-z0-9.-]+\\.apk")) {
            throw new IOException("Invalid application release");
        }
    }
}
