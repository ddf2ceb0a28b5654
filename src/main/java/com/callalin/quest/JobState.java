/*
 * Keeps a per-account list of download jobs as a JSON array string in private shared preferences,
 * under a key built from the TokenStore account. Each synchronized operation reads the whole
 * array, finds a job by its request id through JobQueue, changes it, and writes the full array
 * back with a synchronous commit. A job is created or reused by enqueue as queued, claimed by
 * prepare as preparing, then advanced by update and failed. session records an installer session
 * id, and removeDownloads deletes cached files and drops or dismisses jobs. With no account, list
 * returns an empty array and save throws.
 */
package com.callalin.quest;

import android.content.Context;
import android.content.SharedPreferences;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class JobState {
    static String account(Context context){ return TokenStore.account(context); }
    private static SharedPreferences prefs(Context context){ return context.getSharedPreferences("jobs-v2", Context.MODE_PRIVATE); }
    /**
     * Each account gets its own key, so switching accounts shows a different job list.
     */
    private static String key(Context context){ return "items-" + account(context); }

    static synchronized JSONArray list(Context context){
        // With no account, an empty array is returned without reading storage.
        if(account(context).isEmpty())return new JSONArray();
        try {
            // A stored value that fails to parse yields an empty list instead of an exception, and
            // the next save overwrites it.
            return new JSONArray(prefs(context).getString(key(context), "[]"));
        } catch(JSONException error){
            return new JSONArray();
        }
    }
    private static void save(Context context, JSONArray value) throws IOException {
        // commit is synchronous and returns false when the write fails. That failure and a missing
        // account both surface as IOException, so callers never assume an unsaved change
        // persisted.
        if(account(context).isEmpty()||!prefs(context).edit().putString(key(context), value.toString()).commit()) throw new IOException("Cannot save downloads");
    }
    static synchronized JSONObject find(Context context, String request){ return JobQueue.find(list(context), request); }
    static synchronized boolean pending(Context context){
        JSONArray jobs = list(context);
        // Returns true as soon as any job's status counts as pending according to JobQueue.
        for(int index=0;index<jobs.length();index++)if(JobQueue.pending(jobs.optJSONObject(index).optString("status")))return true;
        return false;
    }

    static synchronized JSONObject enqueue(Context context, Game game) throws Exception {
        JSONArray jobs = list(context);
        JSONObject job = JobQueue.game(jobs, game.id);
        // Enqueueing a game whose job is still pending returns that job unchanged, so repeated
        // requests don't add a second job.
        if(job != null && JobQueue.pending(job.optString("status"))) return job;
        // Passes the package name and the existing job's request id, or an empty string for a new
        // game; a reported match aborts with IOException before anything is saved.
        if(JobQueue.sameActivePackage(jobs, game.packageName, job==null ? "" : job.optString("request")))throw new IOException("Package already queued");
        // An earlier job for the same game is reused. Its issue and dismissed flags are cleared,
        // and it gets a new request id, so callers holding the old id no longer find it.
        if(job != null) {
            job.remove("issue");
            job.remove("dismissed");
            int session = job.optInt("session", -1);
            // An installer session left from the previous attempt is abandoned, and any error is
            // swallowed so the re-queue still goes ahead.
            if(session >= 0) {
                try {
                     context.getPackageManager().getPackageInstaller().abandonSession(session);
                } catch(Exception ignored) {}
            }
            job.put("request", UUID.randomUUID().toString()).put("status", "queued").put("detail", "\u0628\u0627\u0646\u062a\u0638\u0627\u0631 \u0628\u062f\u0621 \u0627\u0644\u062a\u0646\u0632\u064a\u0644\u2026").put("session", -1);
        } else {
            // New jobs are appended at the end with percent 0 and session -1, the same value a
            // reused job is reset to.
            job = new JSONObject().put("request", UUID.randomUUID().toString()).put("game", game.id).put("package", game.packageName).put("title", game.title).put("status", "queued").put("detail", "\u0628\u0627\u0646\u062a\u0638\u0627\u0631 \u0628\u062f\u0621 \u0627\u0644\u062a\u0646\u0632\u064a\u0644\u2026").put("percent", 0).put("session", -1);
            jobs.put(job);
        }
        // queued_at is refreshed for reused and new jobs alike.
        job.put("queued_at", System.currentTimeMillis());
        save(context, jobs);
        return job;
    }

    static synchronized void update(Context context, String request, String status, String detail, int percent) throws Exception {
        update(context, request, status, detail, percent, null);
    }
    static synchronized void failed(Context context, String request, DownloadIssue issue, int percent) throws Exception {
        update(context, request, "failed", issue.detail, percent, issue.name());
    }
    /**
     * Unknown request ids are ignored. Because org.json removes a key when put is given null, a
     * plain update clears any earlier issue.
     */
    private static void update(Context context, String request, String status, String detail, int percent, String issue) throws Exception {
        JSONArray jobs = list(context);
        JSONObject job = JobQueue.find(jobs, request);
        if(job==null)return;
        // A paused job only accepts a change back to queued, so later progress reports cannot undo
        // the pause.
        if(job.optString("status").equals("paused")&&!status.equals("queued"))return;
        // percent is clamped to 0..100: 130 is stored as 100 and -5 as 0.
        job.put("issue", issue).put("status", status).put("detail", detail).put("percent", Math.max(0, Math.min(100, percent)));
        save(context, jobs);
    }

    static synchronized void moveFirst(Context context, String request) throws Exception {
        JSONArray jobs = list(context);
        JSONObject selected = JobQueue.find(jobs, request);
        // Only queued jobs can be moved. A missing or non-queued job leaves the list unsaved.
        if(selected==null||!"queued".equals(selected.optString("status")))return;
        JSONArray ordered = new JSONArray().put(selected);
        // Compares by identity, because selected came from this same array. The other jobs keep
        // their relative order.
        for(int index=0;index<jobs.length();index++)if(jobs.getJSONObject(index)!=selected)ordered.put(jobs.getJSONObject(index));
        save(context, ordered);
    }
    static synchronized boolean prepare(Context context, String request) throws Exception {
        JSONArray jobs = list(context);
        JSONObject job = JobQueue.find(jobs, request);
        // Returns false when the job is missing or no longer queued. Since the method is
        // synchronized, only one caller can move a given queued job to preparing.
        if(job==null||!"queued".equals(job.optString("status")))return false;
        job.put("status", "preparing").put("detail", "\u062a\u062d\u0636\u064a\u0631 " + job.optString("title") + "\u2026");
        save(context, jobs);
        return true;
    }

    /**
     * A null request targets every job. Otherwise only that job is targeted, and any obstacle
     * throws a QuestApi.Failure with status 404, 409 or 500. In bulk mode, busy jobs are kept and
     * file errors are counted in "failed".
     */
    static synchronized JSONObject removeDownloads(Context context, String request) throws Exception {
        JSONArray jobs = list(context), kept = new JSONArray();
        int removed = 0;
        int failed = 0;
        if(request != null&&JobQueue.find(jobs, request)==null)throw new QuestApi.Failure("download_not_found", 404);
        for(int index=0;index<jobs.length();index++){
            JSONObject job = jobs.getJSONObject(index);
            String status = job.optString("status"), game = job.optString("game");
            // Jobs that are not targeted, and jobs already dismissed, are copied over untouched.
            if((request != null&&!request.equals(job.optString("request")))||job.optBoolean("dismissed")){
                kept.put(job);
                continue;
            }
            // A job is skipped when JobQueue says its status is not removable or InstallService
            // reports its game in flight.
            if(!JobQueue.removable(status)||InstallService.inFlight(game)){
                if(request != null) {
                    throw new QuestApi.Failure("download_remove_busy", 409);
                }
                kept.put(job);
                continue;
            }
            try {
                removeCachedFiles(context, game);
            } catch(IOException error){
                if(request != null) {
                    throw new QuestApi.Failure("download_remove_failed", 500);
                }
                failed++;
                kept.put(job);
                continue;
            }
            // After its files are deleted, a ready job stays in the list marked dismissed. Other
            // removed jobs are dropped by not being copied into kept.
            if("ready".equals(status))kept.put(job.put("dismissed", true));
            removed++;
        }
        // Nothing is written unless at least one job was removed.
        if(removed>0)save(context, kept);
        return new JSONObject().put("removed", removed).put("failed", failed);
    }
    private static void removeCachedFiles(Context context, String game) throws IOException {
        // The game id must be 1 to 80 letters, digits, underscores or hyphens before it is used as
        // a directory name.
        if(!game.matches("[A-Za-z0-9_-]{1,80}"))throw new IOException("Invalid download directory");
        File filesRoot=context.getFilesDir().getCanonicalFile();
        File downloadsRoot=new File(filesRoot,"downloads");
        File directory=new File(downloadsRoot,game);
        // Rejects the path when its canonical form differs, for example a symlink named after the
        // game, so deletion stays under files/downloads.
        if(!directory.equals(directory.getCanonicalFile()))throw new IOException("Invalid download path");
        // A missing directory means there is nothing to delete.
        if(!directory.exists())return;
        File[]files=directory.listFiles();
        if(files==null)throw new IOException("Cannot read download directory");
        // Deletes only regular files named with 64 lowercase hex characters plus .apk or .asset,
        // optionally followed by .part. For example "<hash>.apk.part" is deleted, while
        // "notes.txt" and the directory itself stay.
        for(File file:files)if(file.getName().matches("[0-9a-f]{64}\\.(apk|asset)(\\.part)?")&&file.isFile())Files.deleteIfExists(file.toPath());
    }

    static synchronized void session(Context context, String request, int session) throws Exception {
        JSONArray jobs = list(context);
        JSONObject job = JobQueue.find(jobs, request);
        // An unknown request leaves storage unchanged.
        if(job!=null){ job.put("session", session); save(context, jobs); }
    }

    static synchronized void recover(Context context) throws Exception {
        // Skipped without an account, since save would throw.
        if(!account(context).isEmpty())save(context, JobQueue.recover(list(context)));
    }
}
