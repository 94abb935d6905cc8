/*
 * Robolectric tests of the editor activity, driven the way the page drives it: through the bridge
 * object registered as WelrenorNative, the WebView client for resource loads, the chrome client
 * for file choosers, and evaluated JavaScript, which page reads back after draining the main
 * looper. start builds the activity from the launcher intent and finds the WebView, so every other
 * helper needs it to run first. The tests cover asset serving, import and export through document
 * pickers, read aloud and the voice catalog with working and failing speech engines, picture in
 * picture, fullscreen, sign-in and back handling. MotionAudioServiceTest and LaunchEditor reuse
 * these helpers and fields.
 */
package studio.welrenor;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Looper;
import android.speech.tts.TextToSpeech;
import android.speech.tts.Voice;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;

import java.io.File;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowTextToSpeech;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
public class EditorActivityTest {
  ActivityController<EditorActivity> controller;
  EditorActivity activity;
  WebView editor;
  /**
   * Each file-chooser callback appends here: the picked URIs as a list, or null when the page is
   * told nothing was picked.
   */
  final List<List<Uri>> chosen = new ArrayList<>();

  /** Starts the manifest's launcher activity as the system would. */
  void start() {
    // Resolving the launch intent through the package manager also checks that the manifest names
    // EditorActivity as the launcher; setup then drives the activity to resumed and visible.
    Intent launch = RuntimeEnvironment.getApplication().getPackageManager().getLaunchIntentForPackage("studio.welrenor");
    assertEquals(EditorActivity.class.getName(), launch.getComponent().getClassName());
    controller = Robolectric.buildActivity(EditorActivity.class, launch).setup();
    activity = controller.get();
    // Takes the WebView as the first child of the content view's first child, so a change to that
    // layout breaks every test here.
    editor = (WebView) ((ViewGroup) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0)).getChildAt(0);
  }

  /** Calls a method of the WelrenorNative bridge as the page does: only those marked for JavaScript. */
  Object call(String name, Object... args) throws Exception {
    Object bridge = shadowOf(editor).getJavascriptInterface("WelrenorNative");
    for (Method method : bridge.getClass().getDeclaredMethods()) {
      // Methods lacking @JavascriptInterface are skipped even when the name matches, so a test
      // reaches only what the page could; only the first annotated method of that name is tried.
      if (!method.getName().equals(name) || method.getAnnotation(JavascriptInterface.class) == null) continue;
      // Lets the method be invoked even when the bridge class or method is not public.
      method.setAccessible(true);
      return method.invoke(bridge, args);
    }
    throw new NoSuchMethodException(name);
  }

  String page() {
    // Idling first runs the queued main-thread tasks; only the last evaluated script is returned,
    // so earlier ones in between are not seen.
    shadowOf(Looper.getMainLooper()).idle();
    return shadowOf(editor).getLastEvaluatedJavascript();
  }

  WebResourceResponse load(String url, boolean mainFrame) {
    // A proxy implements WebResourceRequest: getUrl returns the parsed URL and every other method
    // returns mainFrame, so isForMainFrame reports it.
    WebResourceRequest request = (WebResourceRequest) Proxy.newProxyInstance(WebResourceRequest.class.getClassLoader(),
        new Class<?>[]{WebResourceRequest.class}, (proxy, method, args) -> method.getName().equals("getUrl") ? Uri.parse(url) : mainFrame);
    // Returns null when the client lets the WebView load the request itself.
    return shadowOf(editor).getWebViewClient().shouldInterceptRequest(editor, request);
  }

  @Test public void startLoadsTheBundledPageAndServesOnlyListedAssets() throws Exception {
    start();
    // The page loads from a fixed https host whose responses come from shouldInterceptRequest.
    assertEquals("https://welrenor.local/index.html", shadowOf(editor).getLastLoadedUrl());
    WebResourceResponse page = load("https://welrenor.local/index.html", true);
    assertEquals("text/html", page.getMimeType());
    assertEquals("UTF-8", page.getEncoding());
    assertTrue(new String(page.getData().readAllBytes(), StandardCharsets.UTF_8).contains("<script src=\"app.js\">"));
    assertEquals("application/javascript", load("https://welrenor.local/app.js", false).getMimeType());
    // Listed but not shipped, not listed, another host, and a Supabase page itself: all an empty 404.
    for (String url : new String[]{"https://welrenor.local/style.css", "https://welrenor.local/secret.txt",
        "https://example.com/app.js", "https://abc.supabase.co/rest/v1/items"}) {
      assertEquals(url, 404, load(url, true).getStatusCode());
    }
    // Only a non-main-frame request to the supabase.co host on its default port gets null and
    // passes through; a main-frame load of it, or another port, gets a 404.
    assertNull(load("https://abc.supabase.co/rest/v1/items", false));
    assertEquals(404, load("https://abc.supabase.co:8443/rest/v1/items", false).getStatusCode());
  }

  boolean choose(String... accept) {
    // The Uri array becomes a list so assertEquals can compare it, and null stays null.
    return shadowOf(editor).getWebChromeClient().onShowFileChooser(editor, uris -> chosen.add(uris == null ? null : List.of(uris)),
        new WebChromeClient.FileChooserParams() {
          @Override public int getMode() { return MODE_OPEN; }
          @Override public String[] getAcceptTypes() { return accept; }
          @Override public boolean isCaptureEnabled() { return false; }
          @Override public CharSequence getTitle() { return null; }
          @Override public String getFilenameHint() { return null; }
          @Override public Intent createIntent() { return null; }
        });
  }

  @Test public void importOpensThePickerForMediaAndHandsBackThePick() {
    start();
    assertTrue(choose("image/*, audio/*", "text/plain"));
    Intent picker = shadowOf(activity).getNextStartedActivityForResult().intent;
    assertEquals(Intent.ACTION_OPEN_DOCUMENT, picker.getAction());
    assertEquals("*/*", picker.getType());
    assertArrayEquals(new String[]{"image/*", "audio/*"}, picker.getStringArrayExtra(Intent.EXTRA_MIME_TYPES));
    Uri picked = Uri.parse("content://media/picked/7");
    shadowOf(activity).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(picked));
    assertEquals(List.of(picked), chosen.get(0));

    // A second chooser cancels one still open; a cancelled pick hands back nothing.
    choose("video/mp4");
    choose("video/mp4");
    // Opening the second chooser answers the first with null at once, before any result arrives.
    assertNull(chosen.get(1));
    picker = shadowOf(activity).getNextStartedActivityForResult().intent;
    // A single type goes into the intent's type with no MIME-types extra.
    assertEquals("video/mp4", picker.getType());
    assertFalse(picker.hasExtra(Intent.EXTRA_MIME_TYPES));
    shadowOf(activity).receiveResult(picker, Activity.RESULT_CANCELED, null);
    // Three callbacks in all: the pick, the replaced chooser and the cancel.
    assertEquals(3, chosen.size());
    assertNull(chosen.get(2));
  }

  @Test public void exportCopiesTheProjectIntoTheChosenDocument() throws Exception {
    start();
    String json = "{\"name\":\"Café\",\"text\":\"Once\"}";
    // exportProject stages the JSON in this cache file until a document is chosen; its removal
    // marks the copy as done.
    File staged = new File(activity.getCacheDir(), "pending-export.json");
    call("exportProject", json, "Café.json");
    Intent save = shadowOf(activity).getNextStartedActivityForResult().intent;
    assertEquals(Intent.ACTION_CREATE_DOCUMENT, save.getAction());
    assertEquals("Café.json", save.getStringExtra(Intent.EXTRA_TITLE));
    File document = File.createTempFile("export", ".json");
    shadowOf(activity).receiveResult(save, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(document)));
    // Polls for up to 5 s (500 × 10 ms) for the staged file to go, since the copy may finish after
    // receiveResult returns.
    for (int i = 0; i < 500 && staged.exists(); i++) Thread.sleep(10);
    assertEquals("window.welrenorExportResult?.(\"Project exported.\")", page());
    assertArrayEquals(json.getBytes(StandardCharsets.UTF_8), Files.readAllBytes(document.toPath()));

    call("exportProject", json, "Again.json");
    assertTrue(staged.exists());
    shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivityForResult().intent, Activity.RESULT_CANCELED, null);
    // A cancelled save deletes the staged file without writing a document.
    assertFalse(staged.exists());
  }

  static Voice voice(String name, String... features) {
    // The features set lets a test mark a voice, for example as not installed.
    return new Voice(name, Locale.UK, Voice.QUALITY_HIGH, Voice.LATENCY_NORMAL, false, Set.of(features));
  }

  @Test public void readAloudSpeaksEachPassageAndStops() throws Exception {
    ShadowTextToSpeech.addVoice(voice("anna"));
    ShadowTextToSpeech.addVoice(voice("ben"));
    start();
    call("readPassages", "[\"First\"]", "anna", 1.2f, 0.9f);
    TextToSpeech reader = ShadowTextToSpeech.getLastTextToSpeechInstance();
    // Passages wait for the engine; once onInit reports SUCCESS and the looper idles, the first is
    // spoken with QUEUE_FLUSH and the named voice.
    shadowOf(reader).getOnInitListener().onInit(TextToSpeech.SUCCESS);
    shadowOf(Looper.getMainLooper()).idle();
    assertEquals(TextToSpeech.QUEUE_FLUSH, shadowOf(reader).getQueueMode());
    assertEquals("anna", shadowOf(reader).getCurrentVoice().getName());

    // Later calls queue with QUEUE_ADD; an object entry sets its own voice and rate, so the last
    // voice used is ben from Third.
    call("readPassages", "[\"Second\", {\"text\": \"Third\", \"voice\": \"ben\", \"rate\": 2}]", "anna", 1f, 1f);
    assertEquals(List.of("First", "Second", "Third"), shadowOf(reader).getSpokenTextList());
    assertEquals(TextToSpeech.QUEUE_ADD, shadowOf(reader).getQueueMode());
    assertEquals("ben", shadowOf(reader).getCurrentVoice().getName());

    // Input that is not JSON speaks nothing and throws nothing back to the page.
    call("readPassages", "not json", "anna", 1f, 1f);
    assertEquals(3, shadowOf(reader).getSpokenTextList().size());
    call("stopReading");
    assertTrue(shadowOf(reader).isStopped());
    call("readPassages", "[\"Fourth\"]", "anna", 1f, 1f);
    // Reading again after stopReading restarts speech, and pausing the activity stops it.
    assertFalse(shadowOf(reader).isStopped());
    controller.pause();
    assertTrue(shadowOf(reader).isStopped());
  }

  @Test public void voiceCatalogListsInstalledVoicesAndIsEmptyWhenTheEngineFails() throws Exception {
    ShadowTextToSpeech.addVoice(voice("anna"));
    // Voices flagged KEY_FEATURE_NOT_INSTALLED are left out, so only anna is listed.
    ShadowTextToSpeech.addVoice(voice("cloud", TextToSpeech.Engine.KEY_FEATURE_NOT_INSTALLED));
    start();
    call("requestVoices");
    // An engine that fails in onInit still answers the page, with an empty array.
    shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).getOnInitListener().onInit(TextToSpeech.ERROR);
    assertEquals("window.welrenorVoiceCatalog?.([])", page());

    call("requestVoices");
    shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).getOnInitListener().onInit(TextToSpeech.SUCCESS);
    String answer = page(), callback = "window.welrenorVoiceCatalog?.(";
    assertTrue(answer.startsWith(callback));
    // The catalog is the callback's only argument; stripping the prefix and the closing
    // parenthesis leaves the JSON array.
    JSONArray voices = new JSONArray(answer.substring(callback.length(), answer.length() - 1));
    assertEquals(1, voices.length());
    assertEquals("anna", voices.getJSONObject(0).getString("id"));
    // Locale.UK gives the tag en-GB, and local is true because voice passes false for needing a
    // network.
    assertEquals("en-GB", voices.getJSONObject(0).getString("lang"));
    assertTrue(voices.getJSONObject(0).getBoolean("local"));
  }

  /** A device with no text-to-speech engine, which reports the failure inside the constructor. */
  @Implements(TextToSpeech.class)
  public static class ShadowNoEngine extends ShadowTextToSpeech {
    @Implementation @Override protected void __constructor__(Context context, TextToSpeech.OnInitListener listener,
        String engine, String packageName, boolean useFallback) {
      super.__constructor__(context, listener, engine, packageName, useFallback);
      // Reports the failure before the constructor returns, so code holding the result of new
      // TextToSpeech has not received it yet.
      listener.onInit(TextToSpeech.ERROR);
    }
  }

  /**
   * Applies that shadow to this test only.
   */
  @Config(shadows = ShadowNoEngine.class)
  @Test public void catalogAndReadAloudAnswerWhenTheEngineFailsAtOnce() throws Exception {
    start();
    call("requestVoices");
    assertEquals("window.welrenorVoiceCatalog?.([])", page());
    call("readPassages", "[\"First\"]", "", 1f, 1f);
    // With no engine, readPassages reports through welrenorExportResult rather than staying
    // silent.
    assertEquals("window.welrenorExportResult?.(\"Read aloud needs an installed text-to-speech voice.\")", page());
  }

  @Test public void pictureInPictureNeedsTheFeatureAndReportsModeChanges() throws Exception {
    start();
    shadowOf(activity.getPackageManager()).setSystemFeature(PackageManager.FEATURE_PICTURE_IN_PICTURE, false);
    // Without the picture-in-picture feature popMotion returns false and the mode is not entered.
    assertEquals(false, call("popMotion"));
    assertFalse(activity.isInPictureInPictureMode());
    shadowOf(activity.getPackageManager()).setSystemFeature(PackageManager.FEATURE_PICTURE_IN_PICTURE, true);
    assertEquals(true, call("popMotion"));
    assertTrue(activity.isInPictureInPictureMode());
    // Calling the callback directly checks that a mode change is forwarded to welrenorPipChanged.
    activity.onPictureInPictureModeChanged(true, new Configuration());
    assertEquals("window.welrenorPipChanged?.(true)", page());
  }

  @Test public void fullscreenHidesAndShowsTheSystemBars() throws Exception {
    start();
    call("motionFullscreen", true);
    // page() is called only to idle the looper before the flags are read.
    page();
    assertEquals(View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_FULLSCREEN,
        editor.getSystemUiVisibility());
    call("motionFullscreen", false);
    page();
    assertEquals(View.SYSTEM_UI_FLAG_VISIBLE, editor.getSystemUiVisibility());
  }

  @Test public void signInOpensOnlyASupabaseAuthorizePage() throws Exception {
    start();
    call("openProvider", "https://evil.example/auth/v1/authorize?provider=github");
    call("openProvider", "https://abc.supabase.co/rest/v1/items");
    // A URL on another host, or on a supabase.co host outside /auth/v1/authorize, starts nothing.
    assertNull(shadowOf(activity).getNextStartedActivity());
    String url = "https://abc.supabase.co/auth/v1/authorize?provider=github";
    call("openProvider", url);
    Intent browser = shadowOf(activity).getNextStartedActivity();
    assertEquals(Intent.ACTION_VIEW, browser.getAction());
    // An accepted URL opens with ACTION_VIEW, unchanged.
    assertEquals(Uri.parse(url), browser.getData());
  }

  @Test public void backStaysOnlyWhenThePageHandlesIt() {
    start();
    activity.onBackPressed();
    ShadowWebView web = shadowOf(editor);
    // Back asks the page first; Boolean() turns a missing handler or any return value into true or
    // false.
    assertEquals("Boolean(window.welrenorBack && window.welrenorBack())", web.getLastEvaluatedJavascript());
    web.getLastEvaluatedJavascriptCallback().onReceiveValue("true");
    assertFalse(activity.isFinishing());
    activity.onBackPressed();
    // Any answer other than "true", here "null", finishes the activity.
    web.getLastEvaluatedJavascriptCallback().onReceiveValue("null");
    assertTrue(activity.isFinishing());
  }
}
