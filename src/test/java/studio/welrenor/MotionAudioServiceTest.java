/*
 * Tests the soundtrack path from the page to MotionAudioService: a bridge call on the activity
 * starts a service intent, runService replays that intent on a fresh service as the system would,
 * and positions and end messages come back through the bridge and the page. ShadowMediaPlayer
 * describes every clip as 3000 ms long, and its create listener keeps the last player made so
 * volume and looping can be checked. app is an EditorActivityTest, started before each test for
 * its helpers.
 */
package studio.welrenor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Looper;
import android.util.Base64;

import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;

@RunWith(RobolectricTestRunner.class)
public class MotionAudioServiceTest {
  final EditorActivityTest app = new EditorActivityTest();
  /**
   * A base64 audio data URL, the form the bridge accepts; the shadow player takes the clip length
   * from the media info provider.
   */
  static final String CLIP = "data:audio/mpeg;base64," + Base64.encodeToString(new byte[]{73, 68, 51, 4}, Base64.NO_WRAP);
  MediaPlayer player;

  @Before public void describeClips() {
    // Every data source gets a 3000 ms clip with no preparation delay.
    ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(3000, 0));
    ShadowMediaPlayer.setCreateListener((created, shadow) -> player = created);
    app.start();
  }

  /** Runs the service command that the activity started last, as the system would. */
  ServiceController<MotionAudioService> runService() {
    Intent command = shadowOf(app.activity).getNextStartedService();
    // Each call builds a new service instance; the service's static player state carries across
    // them, which is how stop and volume reach the player started earlier.
    return Robolectric.buildService(MotionAudioService.class, command).create().startCommand(0, 1);
  }

  String[] cachedClips() {
    // Soundtrack files carry a motion- prefix in the cache; an empty list shows release deleted
    // them.
    return app.activity.getCacheDir().list((folder, name) -> name.startsWith("motion-"));
  }

  @Test public void soundtrackPlaysInTheBackgroundUntilStoppedOrEnded() throws Exception {
    app.call("startMotionAudio", "first", "Theme", CLIP, 1000L, 0L, 0.5f);
    ServiceController<MotionAudioService> service = runService();
    assertEquals("Theme", shadowOf(service.get()).getLastForegroundNotification().extras.getString("android.title"));
    // Right after start the position equals the 1000 ms passed in, since the looper has not been
    // advanced.
    assertEquals(1000L, app.call("motionPosition", "first"));
    assertEquals(-1L, app.call("motionPosition", "other"));
    app.call("motionVolume", "first", 0.25f);
    runService();
    assertEquals(0.25f, shadowOf(player).getLeftVolume(), 0);
    app.call("stopMotionAudio", "first");
    runService();
    assertEquals(-1L, app.call("motionPosition", "first"));
    assertEquals(0, cachedClips().length);

    app.call("startMotionAudio", "second", "Theme", CLIP, 0L, 0L, 1f);
    service = runService();
    // Advancing 3100 ms runs past the 3000 ms clip, so completion fires; ended sends a null
    // message, which reaches the page as an empty string.
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(3100));
    assertEquals("window.welrenorMotionStopped?.(\"second\",\"\")", app.page());
    assertEquals(0, cachedClips().length);
    assertTrue(shadowOf(service.get()).isStoppedBySelf());
  }

  @Test public void aRepeatingSoundtrackStartsAtItsOffsetWithinThePeriodAndLoops() throws Exception {
    app.call("startMotionAudio", "loop", "Theme", CLIP, 7500L, 3000L, 1f);
    runService();
    // 7500 % 3000 = 1500, so playback starts 1500 ms into the clip and loops.
    assertEquals(1500L, app.call("motionPosition", "loop"));
    assertTrue(player.isLooping());
  }

  @Test public void anUnplayableSoundtrackIsReportedAndCleanedUp() throws Exception {
    // With no media info the clip cannot play, and the page gets UNPLAYABLE's text.
    ShadowMediaPlayer.setMediaInfoProvider(source -> null);
    app.call("startMotionAudio", "bad", "Theme", CLIP, 0L, 0L, 1f);
    ServiceController<MotionAudioService> service = runService();
    assertEquals("window.welrenorMotionStopped?.(\"bad\",\"Could not play this soundtrack in the background.\")", app.page());
    assertEquals(0, cachedClips().length);
    assertTrue(shadowOf(service.get()).isStoppedBySelf());
  }

  @Test public void theBridgeRefusesAnythingButABase64AudioDataUrl() throws Exception {
    app.call("startMotionAudio", "text", "Theme", "data:text/plain;base64,SUQz", 0L, 0L, 1f);
    // A data URL that is not audio is refused in the activity: no service starts and the page gets
    // a different message.
    assertNull(shadowOf(app.activity).getNextStartedService());
    assertEquals("window.welrenorMotionStopped?.(\"text\",\"Could not open this soundtrack for background audio.\")", app.page());
    assertEquals(0, cachedClips().length);
  }
}
