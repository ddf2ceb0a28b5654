package com.callalin.quest;

import java.net.URL;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Recognises the two video sources the player accepts: YouTube links and the API's own files.
 */
final class VideoSource {
    private static final Pattern YOUTUBE = Pattern.compile("https?://(?:(?:www|m)\\.)?(?:youtube\\.com/"
            + "(?:watch\\?(?:[^#]*&)?v=|embed/|shorts/)|youtu\\.be/|youtube-nocookie\\.com/embed/)"
            + "([A-Za-z0-9_-]{11})(?:[/?&#].*)?");

    /**
     * The 11-character video id, or "" when the url is no recognised YouTube link.
     */
    static String youtubeId(String url) {
        Matcher matcher = YOUTUBE.matcher(url == null ? "" : url);
        return matcher.matches() ? matcher.group(1) : "";
    }

    /**
     * An https video file (.mp4, .webm or .m3u8) on the API's own origin.
     */
    static boolean ownVideo(String url) {
        try {
            URL parsed = Transfer.secure(url, false);
            return Transfer.sameOrigin(parsed, new URL(QuestApi.BASE))
                    && parsed.getPath().toLowerCase(Locale.ROOT).matches(".*\\.(mp4|webm|m3u8)");
        } catch (Exception error) {
            return false;
        }
    }
}
