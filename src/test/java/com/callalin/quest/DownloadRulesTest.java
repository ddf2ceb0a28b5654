/*
 * Unit checks of the rules under downloads, with no server: the JobState queue, removal of
 * downloads, which catalog items Game accepts, and how DownloadIssue sorts failures. Before each
 * test a token for account 1003 is saved, so the job calls run as that account. item builds a
 * catalog entry with title T, the given id, a package of com.example plus the id and the given
 * files, and valid turns a constructor that throws into false.
 */
package com.callalin.quest;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import java.io.IOException;
import java.net.SocketTimeoutException;
import java.net.URL;

import javax.net.ssl.SSLException;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The rules under the download jobs: job transitions, removal, catalog validation, failure classes. */
@RunWith(RobolectricTestRunner.class)
public class DownloadRulesTest {
    /**
     * One apk file with a relative url, which Game resolves against the catalog url under
     * QuestApi.BASE; its digest is 64 hex characters.
     */
    private static final String APK = "{\"role\":\"apk\",\"path\":\"a.apk\",\"url\":\"games/a.apk\",\"bytes\":10,\"sha256\":\"" + "ab".repeat(32) + "\"}";
    private final Context context = RuntimeEnvironment.getApplication();

    @Before
    public void signIn() throws Exception {
        TokenStore.save(context, "t".repeat(32), "1003", false);
    }

    private static JSONObject item(String id, String files) throws Exception {
        return new JSONObject("{\"title\":\"T\",\"files\":[" + files + "]}").put("id", id).put("package", "com.example." + id);
    }

    private static Game game(JSONObject item) throws Exception {
        return new Game(item, new URL(QuestApi.BASE + "catalog"));
    }

    private static boolean valid(JSONObject item) {
        try {
            return game(item) != null;
        } catch (Exception refused) {
            return false;
        }
    }

    @Test
    public void jobTransitions() throws Exception {
        Game a = game(item("a", APK)), b = game(item("b", APK));
        String first = JobState.enqueue(context, a).getString("request"), second = JobState.enqueue(context, b).getString("request");
        // Enqueueing a game that already has a pending job returns that job's request instead of a
        // new one.
        assertEquals(first, JobState.enqueue(context, a).getString("request"));
        assertTrue(JobState.prepare(context, first));
        // prepare succeeds once; a second call on the same prepared job returns false.
        assertFalse(JobState.prepare(context, first));
        JobState.moveFirst(context, second);
        assertEquals(second, JobState.list(context).getJSONObject(0).getString("request"));
        JobState.update(context, first, "paused", "", 130);
        JobState.update(context, first, "downloading", "", 5);
        // The percent of 130 is stored as 100, and the later downloading update leaves the paused
        // job as it was.
        assertEquals("paused 100", JobState.find(context, first).getString("status") + " " + JobState.find(context, first).getInt("percent"));
        String retry = JobState.enqueue(context, a).getString("request");
        // Enqueueing the same game again now gives a new request rather than the paused one.
        assertNotEquals(first, retry);
        JobState.prepare(context, retry);
        // recover returns a job that was prepared but never finished to queued.
        JobState.recover(context);
        assertEquals("queued", JobState.find(context, retry).getString("status"));
    }

    @Test
    public void removalRefusesMissingAndBusyJobs() throws Exception {
        String busy = JobState.enqueue(context, game(item("a", APK))).getString("request");
        JobState.enqueue(context, game(item("b", APK)));
        JobState.prepare(context, busy);
        for (String request : new String[] {"missing", busy}) {
            try {
                JobState.removeDownloads(context, request);
                throw new AssertionError(request);
            } catch (QuestApi.Failure refused) {
                // An unknown request is refused with 404 and a prepared, busy one with 409.
                assertEquals(request.equals(busy) ? 409 : 404, refused.status);
            }
        }
        // Removing with a null request removes the one other job and reports no failure, while the
        // busy job stays first in the list.
        assertEquals("{\"removed\":1,\"failed\":0}", JobState.removeDownloads(context, null).toString());
        assertEquals(busy, JobState.list(context).getJSONObject(0).getString("request"));
    }

    @Test
    public void gameValidation() throws Exception {
        assertTrue(valid(item("a", APK)));
        // Each refusal below changes one thing: an id holding a path, a package without a dot, no
        // files, two apk files, a file path leaving its folder, a url on another host.
        assertFalse(valid(item("../a", APK)));
        assertFalse(valid(item("a", APK).put("package", "example")));
        assertFalse(valid(item("a", "")));
        assertFalse(valid(item("a", APK + "," + APK.replace("a.apk", "b.apk"))));
        assertFalse(valid(item("a", APK.replace("\"a.apk\"", "\"../a.apk\""))));
        assertFalse(valid(item("a", APK.replace("games/a.apk", "https://files.example/a.apk"))));
        // A locked item with no files takes its size from download_bytes, here 5.
        assertEquals(5, game(item("a", "").put("unlocked", false).put("download_bytes", 5)).bytes);
    }

    @Test
    public void downloadIssueClasses() {
        // The storage class is found through the cause: ENOSPC is on the inner exception.
        assertEquals(DownloadIssue.STORAGE, DownloadIssue.classify(new IOException("write", new IOException("ENOSPC"))));
        assertEquals(DownloadIssue.NETWORK, DownloadIssue.classify(new IOException(new SocketTimeoutException())));
        // An SSL error whose message names http 503 still sorts as OTHER, as does a 404 below.
        assertEquals(DownloadIssue.OTHER, DownloadIssue.classify(new SSLException("Download http 503")));
        // A login failure with status 401 sorts as ACCESS.
        assertEquals(DownloadIssue.ACCESS, DownloadIssue.classify(new QuestApi.Failure("login_required", 401)));
        assertEquals(DownloadIssue.OTHER, DownloadIssue.classify(new IOException("Download http 404")));
    }
}
