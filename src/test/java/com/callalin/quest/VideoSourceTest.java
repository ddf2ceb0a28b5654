/*
 * Checks VideoSource.youtubeId and VideoSource.ownVideo. youtubeId must accept watch links with v
 * anywhere in the query, short links with a time, and embed, shorts and no-cookie embed links. It
 * must return an empty string for null, other or look-alike hosts, wrong-length ids and a
 * parameter that only ends in v. ownVideo accepts only an https MP4 under the API's media path,
 * ignoring the extension's case.
 */
package com.callalin.quest;

import static org.junit.Assert.*;

import org.junit.Test;

public class VideoSourceTest {
    @Test public void recognisesYoutubeLinksAndOwnVideos() {
        // Eleven characters, including - and _; youtu.be/short is shorter and the id plus x is
        // longer, so both are rejected.
        String id = "dQw4w9WgX-_";
        for (String url : new String[] {"https://www.youtube.com/watch?v=" + id, "http://youtube.com/watch?t=5&v=" + id + "&list=x",
                "https://m.youtube.com/watch?v=" + id, "https://youtu.be/" + id + "?t=3", "https://www.youtube.com/embed/" + id,
                "https://youtube.com/shorts/" + id, "https://www.youtube-nocookie.com/embed/" + id})
            assertEquals(url, id, VideoSource.youtubeId(url));
        for (String url : new String[] {null, "https://evil.com/watch?v=" + id, "https://youtube.com.evil.com/embed/" + id,
                "https://youtu.be/short", "https://youtu.be/" + id + "x", "https://youtube.com/watch?xv=" + id})
            assertEquals("", VideoSource.youtubeId(url));
        assertTrue(VideoSource.ownVideo("https://nexonapi.com/quest-v2/media/play.MP4"));
        assertFalse(VideoSource.ownVideo("http://nexonapi.com/quest-v2/media/play.mp4"));
        assertFalse(VideoSource.ownVideo("https://other.com/quest-v2/media/play.mp4"));
        assertFalse(VideoSource.ownVideo("https://nexonapi.com/quest-v2/media/play.html"));
        assertFalse(VideoSource.ownVideo(null));
    }
}
