/*
 * Keeps one soundtrack playing from a file in the app cache, driven by intents whose action is
 * play, stop or volume and whose id extra names the soundtrack. A play command first puts the
 * service in the foreground and then releases any earlier player. It then publishes the new
 * player, its id and its file in static fields under the class lock, which position reads from
 * outside the service. Stop, completion and errors all go through release, which deletes the
 * cached file, and the service stops itself once no player is left.
 */
package studio.welrenor;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.IBinder;
import android.os.SystemClock;

import java.io.File;
import java.io.IOException;

/**
 * Plays the page's background soundtrack in a foreground service, one soundtrack at a time, so it
 * goes on while the editor is in the background.
 */
public class MotionAudioService extends Service {
  private static final String CHANNEL = "motion-audio";
  private static final String UNPLAYABLE = "Could not play this soundtrack in the background.";
  /**
   * Static so that position can be read without binding, since onBind returns null; player,
   * playingId and media are written together only in code locked on this class.
   */
  private static MediaPlayer player;
  private static String playingId;
  private static File media;

  /** The playback position in ms of the soundtrack playing under this id, or -1. */
  static synchronized long position(String id) {
    // Returns -1 both when nothing plays and when another id is playing, so a caller never reads
    // the position of a soundtrack it did not start.
    return player != null && id.equals(playingId) ? player.getCurrentPosition() : -1;
  }

  @Override public IBinder onBind(Intent intent) { return null; }

  @Override public int onStartCommand(Intent intent, int flags, int startId) {
    // Not sticky, so the system never restarts the service with a null intent.
    String action = intent.getAction();
    String id = intent.getStringExtra("id");
    if ("play".equals(action)) play(intent, id);
    else if (id.equals(playingId)) {
      if ("stop".equals(action)) release();
      else if ("volume".equals(action)) {
        float volume = intent.getFloatExtra("volume", 1);
        player.setVolume(volume, volume);
      }
    }
    stopIfIdle();
    return START_NOT_STICKY;
  }

  @Override public void onDestroy() {
    release();
    super.onDestroy();
  }

  private void play(Intent intent, String id) {
    // A service started with startForegroundService must go foreground even when playback fails.
    getSystemService(NotificationManager.class).createNotificationChannel(
        new NotificationChannel(CHANNEL, "Background soundtrack", NotificationManager.IMPORTANCE_LOW));
    // Tapping the notification returns to the editor; SINGLE_TOP reuses an editor already on top
    // instead of stacking another.
    PendingIntent editor = PendingIntent.getActivity(this, 0, new Intent(this, EditorActivity.class)
        .addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP), PendingIntent.FLAG_IMMUTABLE);
    startForeground(1, new Notification.Builder(this, CHANNEL)
        .setSmallIcon(android.R.drawable.ic_media_play)
        .setContentTitle(intent.getStringExtra("title"))
        .setContentIntent(editor)
        .setOngoing(true)
        .build());
    // Releasing before publishing deletes the previous soundtrack's file and clears its id, so
    // that player's late callbacks no longer match in ended.
    release();
    MediaPlayer next = new MediaPlayer();
    synchronized (MotionAudioService.class) {
      player = next;
      playingId = id;
      media = new File(getCacheDir(), intent.getStringExtra("file"));
    }
    try {
      next.setDataSource(media.getPath());
      float volume = intent.getFloatExtra("volume", 1);
      next.setVolume(volume, volume);
      next.setOnCompletionListener(done -> ended(id, null));
      // Returning true marks the error as handled, so MediaPlayer does not also call the
      // completion listener.
      next.setOnErrorListener((failed, what, extra) -> {
        ended(id, UNPLAYABLE);
        return true;
      });
      next.prepare();
      // The origin is the clock time at which position 0 would have played.
      long offset = SystemClock.elapsedRealtime() - intent.getLongExtra("origin", SystemClock.elapsedRealtime());
      long period = intent.getLongExtra("period", 0);
      if (period > 0) {
        // With the origin 7500 ms ago and a 3000 ms period, offset becomes 1500, and looping then
        // repeats the clip from its start.
        offset %= period;
        next.setLooping(true);
      }
      next.seekTo((int) offset);
      next.start();
    } catch (IOException | RuntimeException failed) {
      ended(id, UNPLAYABLE);
    }
  }

  private void ended(String id, String message) {
    // A callback whose id no longer matches the playing one leaves the current soundtrack alone.
    if (!id.equals(playingId)) return;
    release();
    // setPackage limits delivery to this app; message is null after a normal end and UNPLAYABLE
    // after a failure.
    sendBroadcast(new Intent("studio.welrenor.MOTION_ENDED").setPackage(getPackageName())
        .putExtra("id", id).putExtra("message", message));
    stopIfIdle();
  }

  private static synchronized void release() {
    // Each step tolerates nulls, so this can run when nothing plays, as on the first play or in
    // onDestroy.
    if (player != null) player.release();
    if (media != null) media.delete();
    player = null;
    playingId = null;
    media = null;
  }

  private void stopIfIdle() {
    if (player != null) return;
    stopForeground(STOP_FOREGROUND_REMOVE);
    stopSelf();
  }
}
