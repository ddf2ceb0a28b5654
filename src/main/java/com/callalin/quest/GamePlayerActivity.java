/*
 * Plays a gameplay video given in the "url" extra full screen, and finishes at once unless
 * VideoSource accepts it as an own video or finds a YouTube id. Own videos play in a VideoView
 * with media controls and start as soon as they are prepared. Otherwise a WebView loads a
 * generated page with an optional title header and an iframe with the privacy-enhanced YouTube
 * embed. The WebChromeClient keeps at most one fullscreen custom view in root, and back dismisses
 * that view before it closes the activity.
 */
package com.callalin.quest;

import android.app.Activity;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.MediaController;
import android.widget.VideoView;

public final class GamePlayerActivity extends Activity {
 private FrameLayout root; private WebView web; private View fullscreen;
 private WebChromeClient.CustomViewCallback callback;
 /**
  * True when either check passes; onCreate tests the own-video case first.
  */
 static boolean canPlay(String url) {
  return !VideoSource.youtubeId(url).isEmpty() || VideoSource.ownVideo(url);
 }
 @Override public void onCreate(Bundle saved) {
  super.onCreate(saved);
  // id is only used to build the embed in the WebView branch.
  String url = getIntent().getStringExtra("url"), id = VideoSource.youtubeId(url);
  if (!canPlay(url)) { finish(); return; }
  root = new FrameLayout(this); root.setBackgroundColor(0xff000000); setContentView(root);
  if (VideoSource.ownVideo(url)) {
   VideoView video = new VideoView(this); root.addView(video, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
   MediaController controls = new MediaController(this); controls.setAnchorView(video); video.setMediaController(controls);
   video.setVideoURI(Uri.parse(url)); video.setOnPreparedListener(player -> video.start());
  } else {
   web = new WebView(this); root.addView(web, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT)); web.setBackgroundColor(0xff000000);
   // JavaScript stays on for the embedded player, and file and content URLs are blocked.
   WebSettings s = web.getSettings(); s.setJavaScriptEnabled(true); s.setAllowFileAccess(false); s.setAllowContentAccess(false);
   s.setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW); s.setMediaPlaybackRequiresUserGesture(true);
   // Returning true cancels main-frame navigations, which keeps the WebView on the generated page.
   // Other requests are left to load.
   web.setWebViewClient(new WebViewClient() { @Override public boolean shouldOverrideUrlLoading(WebView v, WebResourceRequest r) { return r.isForMainFrame(); } });
   web.setWebChromeClient(new WebChromeClient() {
    @Override public void onShowCustomView(View custom, CustomViewCallback handler) {
     // A second request while one view is already shown is declined at once through its own
     // callback.
     if (fullscreen != null) { handler.onCustomViewHidden(); return; }
     fullscreen = custom; callback = handler; root.addView(custom, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
    }
    @Override public void onHideCustomView() {
     if (fullscreen != null) { root.removeView(fullscreen); fullscreen = null;
      if (callback != null) callback.onCustomViewHidden(); callback = null; }
    }
   });
   UiLanguage ui = new UiLanguage(this);
   // Titles are HTML-encoded because they are spliced straight into the markup. A passed-in title
   // is placed before the default with a middle-dot separator.
   String title = TextUtils.htmlEncode(ui.text("طريقة اللعب"));
   if (getIntent().getStringExtra("title") != null) title = TextUtils.htmlEncode(getIntent().getStringExtra("title")) + " · " + title;
   // Arabic and Persian lay out right-to-left, and every other language left-to-right.
   String markup = "<!doctype html><html lang='" + ui.current() + "' dir='" + (ui.current().matches("ar|fa") ? "rtl" : "ltr") + "'><head><meta name='viewport' content='width=device-width,initial-scale=1'><meta name='referrer' content='strict-origin-when-cross-origin'>"
    + "<style>body{margin:0;background:#05060b;color:#ddd;font:14px sans-serif}header{height:42px;padding:0 55px;display:flex;align-items:center}iframe{width:100vw;height:calc(100vh - 42px);border:0}</style></head><body><header>"
    + title + "</header><iframe src='https://www.youtube-nocookie.com/embed/" + id + "?playsinline=1&amp;rel=0' referrerpolicy='strict-origin-when-cross-origin' allow='accelerometer; encrypted-media; gyroscope; picture-in-picture; fullscreen' allowfullscreen></iframe></body></html>";
   // Loading with an https base URL gives the generated page an origin, which the referrer policy
   // above then sends to the embed.
   web.loadDataWithBaseURL("https://library-api.example/quest-player/", markup, "text/html", "UTF-8", null);
  }
  Button close = new Button(this); close.setText("×"); close.setTextColor(0xffffffff); close.setBackgroundColor(0x99000000);
  // A 50 by 50 pixel button pinned top-left, added after the player so it is drawn above it.
  root.addView(close, new FrameLayout.LayoutParams(50, 50, Gravity.TOP | Gravity.LEFT));
  close.setOnClickListener(button -> finish());
 }
 /**
  * Pausing the WebView stops playback and scripts while the activity is hidden; resuming starts them
  * again when it returns.
  */
 @Override public void onPause() { if (web != null) web.onPause(); super.onPause(); }
 @Override public void onResume() { super.onResume(); if (web != null) web.onResume(); }
 /**
  * Destroying the WebView releases it along with the activity.
  */
 @Override public void onDestroy() { if (web != null) web.destroy(); super.onDestroy(); }
 /**
  * Back first closes an open fullscreen view and only finishes the activity when none is shown.
  */
 @Override public void onBackPressed() {
  if (fullscreen != null) { root.removeView(fullscreen); fullscreen = null; if (callback != null) callback.onCustomViewHidden(); }
  else finish();
 }
}
