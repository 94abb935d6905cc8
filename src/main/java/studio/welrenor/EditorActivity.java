/*
 * Hosts a single-page editor in a WebView and serves its pages, scripts, audio and images from app
 * assets under a fixed https origin. All other requests are blocked, except subresources bound for
 * supabase.co hosts. Page script calls NativeBridge for text-to-speech, background soundtrack
 * playback through MotionAudioService, picture-in-picture, immersive mode, sign-in links and
 * project export. The activity answers by evaluating optional window callbacks such as
 * welrenorVoiceCatalog and welrenorExportResult. Speech requests only store pendingSpeech or
 * catalogRequested on the UI thread, and ensureReader flushes them once the lazily created engine
 * is ready.
 */
package studio.welrenor;

import android.app.Activity;
import android.app.PictureInPictureParams;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.SystemClock;
import android.speech.tts.TextToSpeech;
import android.speech.tts.Voice;
import android.util.Base64;
import android.util.Rational;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class EditorActivity extends Activity {
  /**
   * The host here must match the one checked in shouldInterceptRequest, or the start page falls
   * through to the 404 response.
   */
  private static final String ORIGIN = "https://welrenor.local";
  /**
   * Request codes that let onActivityResult tell a file-chooser result apart from an export
   * destination.
   */
  private static final int IMPORT = 1;
  private static final int EXPORT = 2;
  private WebView editor;
  /**
   * Callback of the WebView's open file chooser; it is held until onActivityResult answers it or a
   * newer chooser replaces it with a null answer.
   */
  private ValueCallback<Uri[]> chooser;
  /**
   * Staging file shared by exportProject and onActivityResult; it is deleted after each copy,
   * failure or cancelled pick.
   */
  private File pendingExport;
  private TextToSpeech reader;
  /**
   * readerReady turns true only when the engine init reports SUCCESS; catalogRequested marks a
   * voice-list request that sendCatalog has not answered yet.
   */
  private boolean readerReady, catalogRequested;
  private JSONArray pendingSpeech;
  /**
   * Defaults from the last readPassages call, used for any passage that does not carry its own
   * voice, rate or pitch.
   */
  private String voiceId = "";
  private float voiceRate = 1, voicePitch = 1;

  /**
   * Answers each request once; if the engine never became ready, the page still gets an empty
   * array rather than no reply.
   */
  private void sendCatalog() {
    if (!catalogRequested) return;
    catalogRequested = false;
    JSONArray voices = new JSONArray();
    if (readerReady) {
      Set<Voice> installed = reader.getVoices();
      Voice defaultVoice = reader.getDefaultVoice();
      if (installed != null) for (Voice voice : installed) try {
        // Voices flagged as not installed are skipped, so the page only offers voices that can
        // speak now.
        if (voice.getFeatures() != null && voice.getFeatures().contains(TextToSpeech.Engine.KEY_FEATURE_NOT_INSTALLED)) continue;
        // Both id and name come from getName, which is the value speakPending matches against.
        voices.put(new JSONObject()
            .put("id", voice.getName())
            .put("name", voice.getName())
            .put("lang", voice.getLocale().toLanguageTag())
            .put("quality", voice.getQuality())
            .put("local", !voice.isNetworkConnectionRequired())
            .put("primary", voice.equals(defaultVoice)));
      } catch (JSONException ignored) {}
    }
    // The optional call does nothing if the page has not defined the callback.
    editor.evaluateJavascript("window.welrenorVoiceCatalog?.(" + voices.toString() + ")", null);
  }

  /**
   * Clearing pendingSpeech first stops an engine that is still initializing from speaking stale
   * passages once it becomes ready.
   */
  private void cancelSpeech() {
    pendingSpeech = null;
    if (reader != null && readerReady) reader.stop();
  }

  private void speakPending() {
    JSONArray passages = pendingSpeech;
    // Returns with the queue intact when the engine is not ready, so the init callback in
    // ensureReader can speak it later.
    if (!readerReady || passages == null || isFinishing() || isDestroyed()) return;
    pendingSpeech = null;
    Set<Voice> voices = reader.getVoices();
    Voice defaultVoice = reader.getDefaultVoice();
    for (int i = 0; i < passages.length(); i++) {
      JSONObject options = passages.optJSONObject(i);
      // An entry may be an object with text, voice, rate and pitch, or a plain string, for which
      // options is null and the defaults apply. Example: ["Hello", {"text":"Hi","rate":1.5}]
      // speaks Hello at voiceRate and Hi at 1.5.
      String id = options == null ? voiceId : options.optString("voice", voiceId);
      // A passage voice that is not installed falls back to the engine default.
      Voice choice = defaultVoice;
      if (!id.isEmpty() && voices != null) for (Voice candidate : voices) if (id.equals(candidate.getName())) {
        choice = candidate;
        break;
      }
      // If the matched voice is rejected, the engine default is used instead; with no default, the
      // voice stays as it was.
      if (choice != null && reader.setVoice(choice) == TextToSpeech.ERROR && defaultVoice != null) reader.setVoice(defaultVoice);
      reader.setSpeechRate(options == null ? voiceRate : (float) options.optDouble("rate", voiceRate));
      reader.setPitch(options == null ? voicePitch : (float) options.optDouble("pitch", voicePitch));
      String text = options == null ? passages.optString(i) : options.optString("text");
      // The first passage flushes whatever the engine was still saying. Later ones queue behind
      // it, tagged welrenor-0, welrenor-1 and so on.
      if (reader.speak(text, i == 0 ? TextToSpeech.QUEUE_FLUSH : TextToSpeech.QUEUE_ADD, null, "welrenor-" + i) == TextToSpeech.ERROR) {
        // One failed passage abandons the rest of the batch and stops the engine.
        cancelSpeech();
        report("Read aloud needs an available device voice.");
        break;
      }
    }
  }

  /**
   * Later calls only flush the pending catalog and speech; the first call creates the engine and
   * leaves both flushes to its init callback.
   */
  private void ensureReader() {
    if (reader != null) {
      if (readerReady) { sendCatalog(); speakPending(); }
      return;
    }
    reader = new TextToSpeech(getApplicationContext(), status -> editor.post(() -> {
      // Posted, so a failure that the engine reports inside the constructor still finds the reader
      // set. The engine callback can arrive after onDestroy has shut the reader down and cleared
      // it, so it must not touch it then.
      if (reader == null || isDestroyed()) return;
      readerReady = status == TextToSpeech.SUCCESS;
      sendCatalog();
      if (readerReady) speakPending();
      else {
        // A failed engine is discarded so the next request tries to create a fresh one.
        reader.shutdown();
        reader = null;
        if (pendingSpeech != null) report("Read aloud needs an installed text-to-speech voice.");
        pendingSpeech = null;
      }
    }));
  }

  /**
   * Forwards the end-of-playback broadcast from background audio to the page as
   * welrenorMotionStopped.
   */
  private final BroadcastReceiver motionEvents = new BroadcastReceiver() {
    @Override public void onReceive(Context context, Intent intent) {
      motionEnded(intent.getStringExtra("id"), intent.getStringExtra("message"));
    }
  };

  /**
   * Pausing stops read-aloud only; the soundtrack keeps running in its service.
   */
  @Override protected void onPause() { cancelSpeech(); super.onPause(); }

  @Override protected void onDestroy() {
    cancelSpeech();
    if (reader != null) { reader.shutdown(); reader = null; }
    unregisterReceiver(motionEvents);
    // isFinishing is false when the activity is recreated for a configuration change, so the
    // service is stopped only when the user really leaves.
    if (isFinishing()) stopService(new Intent(this, MotionAudioService.class));
    super.onDestroy();
  }

  @Override public void onCreate(Bundle state) {
    super.onCreate(state);
    pendingExport = new File(getCacheDir(), "pending-export.json");
    FrameLayout root = new FrameLayout(this);
    root.setBackgroundColor(0xff171821);
    // Padding the root by the system insets keeps the page clear of the status and navigation
    // bars; consuming them stops children from applying them again.
    root.setOnApplyWindowInsetsListener((v, insets) -> {
      v.setPadding(insets.getSystemWindowInsetLeft(), insets.getSystemWindowInsetTop(),
          insets.getSystemWindowInsetRight(), insets.getSystemWindowInsetBottom());
      return insets.consumeSystemWindowInsets();
    });
    editor = new WebView(this);
    root.addView(editor);
    setContentView(root);
    editor.getSettings().setJavaScriptEnabled(true);
    editor.getSettings().setDomStorageEnabled(true);
    // File and content URLs are disabled; pages arrive only through shouldInterceptRequest.
    editor.getSettings().setAllowFileAccess(false);
    editor.getSettings().setAllowContentAccess(false);
    editor.setBackgroundColor(0xff171821);
    editor.setWebViewClient(new WebViewClient() {
      // Returning true cancels every navigation, so the WebView never leaves the single page.
      @Override public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) { return true; }
      @Override public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
        Uri uri = request.getUrl();
        String path = uri.getPath();
        if ("https".equals(uri.getScheme()) && "welrenor.local".equals(uri.getHost()) && path != null) {
          String type = switch (path) {
            case "/index.html" -> "text/html";
            case "/style.css" -> "text/css";
            case "/app.js", "/characters.js", "/starters.js", "/episodes.js", "/setup-guide.js",
                "/reader.js", "/studio.js", "/sound.js", "/motion.js", "/hub.js", "/community.js" -> "application/javascript";
            case "/assets/first-light.mp3", "/assets/voice-sarah.mp3", "/assets/voice-george.mp3",
                "/assets/voice-river.mp3", "/assets/voice-charlie.mp3", "/assets/voice-lily.mp3",
                "/assets/voice-roger.mp3", "/assets/voice-laura.mp3" -> "audio/mpeg";
            case "/assets/writing-desk.jpg", "/assets/platform.jpg" -> "image/jpeg";
            default -> null;
          };
          if (type != null) try {
            // Binary types get no text encoding; substring(1) drops the leading slash to form the
            // asset name.
            return new WebResourceResponse(type, type.startsWith("image") || type.startsWith("audio") ? null : "UTF-8",
                getAssets().open(path.substring(1)));
          } catch (IOException ignored) {}
        }
        // Subresource requests to a Supabase project go through to the network; everything else is blocked.
        if (!request.isForMainFrame() && isCommunityUri(uri)) return null;
        // Empty 404 body; main-frame requests to community hosts land here too.
        return new WebResourceResponse("text/plain", "UTF-8", 404, "Missing", null,
            new ByteArrayInputStream(new byte[0]));
      }
    });
    editor.setWebChromeClient(new WebChromeClient() {
      @Override public boolean onShowFileChooser(WebView view, ValueCallback<Uri[]> callback,
          FileChooserParams params) {
        // The previous callback must be answered, here with null, before it is replaced.
        if (chooser != null) chooser.onReceiveValue(null);
        chooser = callback;
        Intent picker = new Intent(Intent.ACTION_OPEN_DOCUMENT).addCategory(Intent.CATEGORY_OPENABLE);
        java.util.ArrayList<String> acceptable = new java.util.ArrayList<>();
        for (String accept : params.getAcceptTypes()) for (String part : accept.split(",")) {
          String type = part.trim();
          if (type.startsWith("image/") || type.startsWith("video/") || type.startsWith("audio/")) acceptable.add(type);
        }
        picker.setType(acceptable.size() == 1 ? acceptable.get(0) : "*/*");
        if (acceptable.size() > 1) picker.putExtra(Intent.EXTRA_MIME_TYPES, acceptable.toArray(new String[0]));
        try { startActivityForResult(picker, IMPORT); }
        catch (ActivityNotFoundException missing) {
          chooser.onReceiveValue(null);
          chooser = null;
          report("The device file picker is unavailable.");
        }
        // Returning true tells the WebView the app owns this chooser and will answer the callback.
        return true;
      }
    });
    // Page script reaches these methods as window.WelrenorNative.
    editor.addJavascriptInterface(new NativeBridge(), "WelrenorNative");
    IntentFilter ended = new IntentFilter("studio.welrenor.MOTION_ENDED");
    // From Android 13 an export flag is required; NOT_EXPORTED limits delivery to broadcasts from
    // this app.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) registerReceiver(motionEvents, ended, Context.RECEIVER_NOT_EXPORTED);
    else registerReceiver(motionEvents, ended);
    editor.loadUrl(ORIGIN + "/index.html");
  }

  private boolean isCommunityUri(Uri uri) {
    return "https".equals(uri.getScheme()) && uri.getHost() != null
        && uri.getHost().matches("[a-z0-9-]+\\.supabase\\.co")
        && uri.getUserInfo() == null && (uri.getPort() == -1 || uri.getPort() == 443);
  }

  private void motionEnded(String id, String message) {
    if (isDestroyed()) return;
    // JSONObject.quote turns each string into a JavaScript string literal for the injected call.
    editor.evaluateJavascript("window.welrenorMotionStopped?.(" + JSONObject.quote(id) + ","
        + JSONObject.quote(message) + ")", null);
  }

  /**
   * Bridge calls arrive off the UI thread, so the service start is posted to it; a refused start
   * is dropped silently.
   */
  private void motionCommand(String id, String action, float volume) {
    runOnUiThread(() -> {
      try {
        startService(new Intent(this, MotionAudioService.class).setAction(action)
            .putExtra("id", id).putExtra("volume", volume));
      } catch (RuntimeException ignored) {}
    });
  }

  @Override public void onPictureInPictureModeChanged(boolean active, Configuration config) {
    super.onPictureInPictureModeChanged(active, config);
    // The boolean is spliced in as a true or false literal.
    editor.evaluateJavascript("window.welrenorPipChanged?.(" + active + ")", null);
  }

  /**
   * Every status message, not only export results, goes through this callback; posting to the UI
   * thread lets any thread call it.
   */
  private void report(String message) {
    runOnUiThread(() -> editor.evaluateJavascript("window.welrenorExportResult?.(" + JSONObject.quote(message) + ")", null));
  }

  @Override protected void onActivityResult(int request, int result, Intent data) {
    super.onActivityResult(request, result, data);
    // A cancelled pick, a failed result or missing data all leave selected null.
    Uri selected = result == RESULT_OK && data != null ? data.getData() : null;
    // The chooser callback must get exactly one answer; a cancel answers null.
    if (request == IMPORT && chooser != null) {
      chooser.onReceiveValue(selected == null ? null : new Uri[]{selected});
      chooser = null;
      return;
    }
    if (request != EXPORT) return;
    if (selected == null) { pendingExport.delete(); return; }
    // The copy runs on a worker thread; mode "wt" truncates, so a shorter project fully replaces
    // an older file.
    new Thread(() -> {
      try (FileInputStream in = new FileInputStream(pendingExport);
           OutputStream out = getContentResolver().openOutputStream(selected, "wt")) {
        // openOutputStream may return null, which is handled like a write failure.
        if (out == null) throw new IOException();
        byte[] buffer = new byte[8192];
        for (int read; (read = in.read(buffer)) != -1;) out.write(buffer, 0, read);
        out.flush();
        report("Project exported.");
      } catch (IOException | SecurityException failed) {
        report("Could not write this project file.");
      } finally {
        // The staged file is removed whether the copy succeeds or fails.
        pendingExport.delete();
      }
    }).start();
  }

  @Override public void onBackPressed() {
    // The result arrives JSON-encoded, so handled equals "true" only when the page's handler
    // returned truthy; Boolean() gives false if no handler exists, and then the default back
    // action runs.
    editor.evaluateJavascript("Boolean(window.welrenorBack && window.welrenorBack())", handled -> {
      if (!"true".equals(handled)) super.onBackPressed();
    });
  }

  /**
   * Methods run on a WebView background thread; anything touching views or activity state hops to
   * the UI thread.
   */
  private final class NativeBridge {
    @JavascriptInterface public void motionFullscreen(boolean active) {
      // Sticky immersive mode hides the status and navigation bars; VISIBLE restores them.
      runOnUiThread(() -> editor.setSystemUiVisibility(active
          ? View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
              | View.SYSTEM_UI_FLAG_FULLSCREEN
          : View.SYSTEM_UI_FLAG_VISIBLE));
    }
    @JavascriptInterface public boolean popMotion() {
      // False means the device has no picture-in-picture, while true only means a request was
      // posted; the outcome reaches the page through welrenorPipChanged.
      if (!getPackageManager().hasSystemFeature(PackageManager.FEATURE_PICTURE_IN_PICTURE)) return false;
      runOnUiThread(() -> {
        try {
          if (enterPictureInPictureMode(new PictureInPictureParams.Builder()
              .setAspectRatio(new Rational(16, 9)).build())) return;
        } catch (RuntimeException ignored) {}
        // Reached when the system refuses or throws; the page is told picture-in-picture is off
        // and given a hint.
        editor.evaluateJavascript("window.welrenorPipChanged?.(false)", null);
        report("Enable picture-in-picture for Welrenor in Android settings.");
      });
      return true;
    }

    // Decodes a bounded base64 audio clip into a cache file and hands it to the
    // foreground playback service.
    @JavascriptInterface public void startMotionAudio(String id, String title, String data,
        long startupPosition, long period, float volume) {
      File media = null;
      try {
        int comma = data.indexOf(',');
        // The header before the comma must be at most 45 characters and exactly
        // data:audio/<type>;base64 for one of six types; id length is capped too.
        if (comma < 0 || comma > 45 || !data.substring(0, comma).matches("data:audio/(mpeg|mp4|aac|wav|ogg|webm);base64")
            || data.length() > 11_200_000 || id.length() > 128) throw new IOException();
        // The origin is back-dated by the start offset in milliseconds, clamped to zero. Example:
        // elapsedRealtime 100000 with startupPosition 5000 gives origin 95000.
        long startedAt = SystemClock.elapsedRealtime() - Math.max(0, startupPosition);
        byte[] bytes = Base64.decode(data.substring(comma + 1), Base64.DEFAULT);
        // The cap is 8,388,608 bytes, 8 × 1024 × 1024. A 11,200,000-character string can still
        // decode to about 8,400,000 bytes, so this check matters; bad base64 throws
        // IllegalArgumentException, caught below.
        if (bytes.length == 0 || bytes.length > 8_388_608) throw new IOException();
        File cached = File.createTempFile("motion-", ".audio", getCacheDir());
        // media is set right after creation so the catch can remove a partly written file.
        media = cached;
        try (FileOutputStream output = new FileOutputStream(media)) { output.write(bytes); }
        // Only the file name travels in the intent; period is floored at zero and volume clamped
        // to 0..1.
        Intent start = new Intent(EditorActivity.this, MotionAudioService.class)
            .setAction("play").putExtra("id", id).putExtra("file", media.getName())
            .putExtra("title", title).putExtra("origin", startedAt).putExtra("period", Math.max(0, period))
            .putExtra("volume", Math.min(1, Math.max(0, volume)));
        runOnUiThread(() -> {
          // If the foreground start is refused, the file is deleted and the page is told playback
          // ended.
          try { startForegroundService(start); }
          catch (RuntimeException failed) {
            cached.delete();
            motionEnded(id, "Could not start background audio. Open Welrenor and try again.");
          }
        });
      } catch (IOException | RuntimeException failed) {
        if (media != null) media.delete();
        runOnUiThread(() -> motionEnded(id, "Could not open this soundtrack for background audio."));
      }
    }
    @JavascriptInterface public void stopMotionAudio(String id) {
      motionCommand(id, "stop", 0);
    }
    @JavascriptInterface public void motionVolume(String id, float volume) {
      // Volume is clamped to 0..1 before it reaches the service.
      motionCommand(id, "volume", Math.max(0, Math.min(1, volume)));
    }
    @JavascriptInterface public long motionPosition(String id) {
      // Reads the service's static state directly, with no thread hop.
      return MotionAudioService.position(id);
    }

    @JavascriptInterface public void requestVoices() {
      runOnUiThread(() -> {
        // Set on the UI thread, where all other reader state is touched.
        catalogRequested = true;
        ensureReader();
      });
    }
    @JavascriptInterface public void readPassages(String json, String selectedVoice, float rate, float pitch) {
      runOnUiThread(() -> {
        // Malformed JSON drops the request silently and leaves the previous voice defaults
        // unchanged.
        try { pendingSpeech = new JSONArray(json); }
        catch (JSONException malformed) { return; }
        voiceId = selectedVoice;
        voiceRate = rate;
        voicePitch = pitch;
        ensureReader();
      });
    }
    @JavascriptInterface public void stopReading() { runOnUiThread(EditorActivity.this::cancelSpeech); }
    @JavascriptInterface public void openProvider(String url) {
      // The authorize URL must pass the same host check as network requests and have exactly this
      // path before anything launches.
      Uri authorization = Uri.parse(url);
      // Never launch arbitrary provider or custom-scheme targets from WebView.
      if (!isCommunityUri(authorization) || !"/auth/v1/authorize".equals(authorization.getPath())) return;
      runOnUiThread(() -> {
        // Opens the sign-in page in an external browser.
        try { startActivity(new Intent(Intent.ACTION_VIEW, authorization)); }
        catch (ActivityNotFoundException missing) { report("Install a browser to sign in."); }
      });
    }
    @JavascriptInterface public void exportProject(String json, String name) {
      // Written on the bridge thread before the picker opens, so onActivityResult always finds a
      // complete file to copy.
      try (FileOutputStream output = new FileOutputStream(pendingExport)) {
        output.write(json.getBytes(StandardCharsets.UTF_8));
      } catch (IOException failed) {
        report("Could not prepare the project file.");
        return;
      }
      runOnUiThread(() -> {
        // A generic type is used, and the page's name is offered as the suggested file title.
        Intent document = new Intent(Intent.ACTION_CREATE_DOCUMENT)
            .addCategory(Intent.CATEGORY_OPENABLE)
            .setType("application/octet-stream")
            .putExtra(Intent.EXTRA_TITLE, name);
        try { startActivityForResult(document, EXPORT); }
        catch (ActivityNotFoundException missing) { report("The device file picker is unavailable."); }
      });
    }
  }
}
