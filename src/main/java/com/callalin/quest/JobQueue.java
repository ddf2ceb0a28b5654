/*
 * Helpers over the JSON job list: status groupings, lookups by request or by game, and a copy that
 * requeues interrupted work. Running covers transfer and verification; pending adds queued and the
 * install stages; removable lists states with no worker attached.
 */
package com.callalin.quest;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class JobQueue {
  static boolean running(String status) {
    return status.equals("preparing") || status.equals("downloading") || status.equals("verifying");
  }

  static boolean pending(String status) {
    return status.equals("queued")
        || running(status)
        || status.equals("installing")
        || status.equals("confirmation");
  }

  static boolean removable(String status) {
    return status.equals("queued")
        || status.equals("paused")
        || status.equals("failed")
        || status.equals("permission")
        || status.equals("ready");
  }

  static JSONObject find(JSONArray jobs, String request) {
    for (int index = 0; index < jobs.length(); index++) {
      JSONObject job = jobs.optJSONObject(index);
      if (job != null && request.equals(job.optString("request"))) return job;
    }
    return null;
  }

  /**
   * Searches from the end, so the most recently added job for a game wins.
   */
  static JSONObject game(JSONArray jobs, String game) {
    for (int index = jobs.length() - 1; index >= 0; index--) {
      JSONObject job = jobs.optJSONObject(index);
      if (job != null && game.equals(job.optString("game"))) return job;
    }
    return null;
  }

  /**
   * True if some other job for the same package is still pending; skippedRequest excludes the job
   * being asked about.
   */
  static boolean sameActivePackage(JSONArray jobs, String packageName, String skippedRequest) {
    for (int index = 0; index < jobs.length(); index++) {
      JSONObject job = jobs.optJSONObject(index);
      if (job != null
          && !skippedRequest.equals(job.optString("request"))
          && packageName.equals(job.optString("package"))
          && pending(job.optString("status"))) return true;
    }
    return false;
  }

  /**
   * Works on a deep copy made by reparsing, so source is unchanged. Running statuses become queued
   * with a resume message; all other statuses are kept.
   */
  static JSONArray recover(JSONArray source) throws JSONException {
    JSONArray jobs = new JSONArray(source.toString());
    for (int index = 0; index < jobs.length(); index++) {
      JSONObject job = jobs.getJSONObject(index);
      if (running(job.optString("status")))
        job.put("status", "queued").put("detail", "متابعة التنزيل المحفوظ…");
    }
    return jobs;
  }
}
