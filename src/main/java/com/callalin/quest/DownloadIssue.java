/*
 * Maps a download failure to the user-facing category that decides which message is shown.
 * `classify` walks the cause chain from the outer exception inward, and at each level it tries the
 * checks in a fixed order: storage text, SSL, network types or text, then HTTP status, then
 * verification text. The first match wins. Messages are lowercased before comparison, and an
 * exception with no message is read as the text "null".
 */
package com.callalin.quest;

import java.io.EOFException;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.util.Locale;

import javax.net.ssl.SSLException;

enum DownloadIssue {
    STORAGE("المساحة المتوفرة غير كافية."),
    NETWORK("انقطع الاتصال أثناء التنزيل. تقدر تستأنف من الجزء المحفوظ."),
    SERVER("سيرفر التنزيل غير متاح حاليًا. حاول لاحقًا."),
    ACCESS("تحقق من تسجيل الدخول والاشتراك ثم استأنف التنزيل."),
    INTEGRITY("الملف ما اجتاز فحص السلامة. أعد التنزيل."),
    OTHER("ما اكتملت العملية. تقدر تعيد المحاولة وتكمل الملف المحفوظ.");

    final String detail;
    DownloadIssue(String detail) { this.detail = detail; }

    static DownloadIssue classify(Throwable throwable) {
        for (Throwable current = throwable; current != null; current = current.getCause()) {
            String text = String.valueOf(current.getMessage()).toLowerCase(Locale.ROOT);
            if (text.equals("insufficient storage") || text.contains("enospc")
                    || text.contains("no space left on device")) return STORAGE;
            // Returning here also stops the walk, so a deeper cause of an SSL error is never
            // examined.
            if (current instanceof SSLException) return OTHER;
            if (current instanceof UnknownHostException || current instanceof SocketTimeoutException
                    || current instanceof SocketException || current instanceof EOFException
                    || text.startsWith("download incomplete;")) return NETWORK;
            int status = current instanceof QuestApi.Failure
                    ? ((QuestApi.Failure) current).status : 0;
            // "download http " is 14 characters, so "download http 503" gives status 503, which
            // maps to SERVER.
            if (text.matches("download http [0-9]{3}"))
                status = Integer.parseInt(text.substring(14));
            if (status == 401 || status == 403 || text.equals("game access denied (403)")
                    || text.equals("game access revoked (403)")) return ACCESS;
            // A status such as 404 matches nothing here, so the walk moves on to the cause and
            // ends in OTHER if nothing matches.
            if (status == 429 || status >= 500 && status <= 599) return SERVER;
            if (text.equals("apk package verification failed") || text.startsWith("file verification failed"))
                return INTEGRITY;
        }
        return OTHER;
    }
}
