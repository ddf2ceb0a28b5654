/*
 * Parses one catalogue entry from JSON into a validated game record, throwing an Exception that
 * rejects the whole entry when any metadata field, file row or URL breaks the rules. Each file row
 * becomes an Asset whose URL is resolved against the base, passed through Transfer.secure and
 * required to share the base's origin. File sizes are summed with overflow checks. Locked games
 * may list no files, and their size comes from download_bytes instead.
 */
package com.callalin.quest;

import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

public final class Game {
 /**
  * One row of the files array: role is apk, obb or data, path is relative, sha256 is lower-case
  * hex and bytes is the declared size.
  */
 public final static class Asset {String role, path, sha256; long bytes; URL url;}
 final String id, title, packageName, description, category, cover, banner, gameplay;
 final boolean unlocked;
 long bytes;
 final ArrayList<Asset> assets = new ArrayList<>();
 final JSONObject json;
 Game(JSONObject item, URL base) throws Exception {
  id = item.getString("id"); title = item.getString("title");
  packageName = item.getString("package"); description = item.optString("description", "");
  json = item; category = item.optString("category", "ألعاب");
  cover = item.optString("cover", ""); banner = item.optString("banner", "");
  gameplay = item.optString("gameplay", "");
  unlocked = item.optBoolean("unlocked", true);
  // The id is 1 to 80 letters, digits, underscores or hyphens. The package needs at least two
  // dot-separated parts, each starting with a letter, so "com.example" passes and "example" fails.
  if (!id.matches("[a-zA-Z0-9_-]{1,80}") || !packageName.matches("[a-zA-Z][a-zA-Z0-9_]*(\\.[a-zA-Z][a-zA-Z0-9_]*)+") || title.length() > 160 || description.length() > 2000) throw new Exception("Invalid game metadata");
  JSONArray rows = item.getJSONArray("files");
  // An unlocked game needs at least one file, and no entry may list more than 512.
  if ((unlocked && rows.length() == 0) || rows.length() > 512) throw new Exception("Invalid game files");
  int apks = 0; HashSet<String> paths = new HashSet<>();
  for (int i = 0; i < rows.length(); i++) {
   JSONObject row = rows.getJSONObject(i); Asset asset = new Asset();
   asset.role = row.getString("role"); asset.path = row.getString("path");
   asset.sha256 = row.getString("sha256").toLowerCase(Locale.ROOT); asset.bytes = row.getLong("bytes");
   // Limit -1 keeps empty segments, so a "." or ".." anywhere in the path, including the last
   // segment, is found.
   String[] segments = asset.path.split("/", -1);
   // Each asset is 1 byte to 64 GiB, with a relative path of the allowed characters that has no
   // "." or ".." segment and no empty segment. A repeated role/path pair fails because HashSet.add
   // returns false.
   if (!asset.role.matches("apk|obb|data") ||
    asset.bytes <= 0 || asset.bytes > 64L * 1024 * 1024 * 1024 ||
    !asset.sha256.matches("[0-9a-f]{64}") || !asset.path.matches("[a-zA-Z0-9_. /-]+") ||
    asset.path.startsWith("/") || Arrays.asList(segments).contains("..") ||
    Arrays.asList(segments).contains(".") || asset.path.endsWith(".nexon-part") ||
    asset.path.contains("//") || asset.path.endsWith("/") ||
    !paths.add(asset.role + "/" + asset.path)) throw new Exception("Invalid game file path or digest");
   if (asset.role.equals("apk")) {
    // An APK must be a bare top-level filename ending in .apk.
    if (!asset.path.endsWith(".apk") || asset.path.contains("/")) throw new Exception("Invalid APK filename");
    apks++;
   }
   if (asset.role.equals("obb") && (!asset.path.endsWith(".obb") || asset.path.contains("/"))) throw new Exception("Invalid OBB filename");
   // The url is resolved relative to base, so a relative value lands under the base location.
   asset.url = Transfer.secure(new URL(base, row.getString("url")).toExternalForm(), false);
   if (!Transfer.sameOrigin(base, asset.url)) throw new Exception("Files must use the private library origin");
   // Math.addExact throws ArithmeticException on long overflow, which also fails the constructor.
   bytes = Math.addExact(bytes, asset.bytes); assets.add(asset);
  }
  if ((unlocked && apks != 1) || bytes > 128L * 1024 * 1024 * 1024) throw new Exception("This preview requires one base APK per game");
  // For locked games the summed size is replaced by download_bytes, which is 0 when absent.
  if (!unlocked) bytes = item.optLong("download_bytes", 0);
 }
 /**
  * True when the entry sets requires_data or lists any obb or data asset.
  */
 boolean hasData() {
  if (json.optBoolean("requires_data", false)) return true;
  for (Asset asset : assets) if (!asset.role.equals("apk")) return true;
  return false;
 }
}
