/*
 * Plays a music queue in an Android service built around an ExoPlayer. The player's audio sink
 * copies every processed buffer to a spectrum sink, and a MediaSession plus a media-style
 * notification expose transport controls to the system. Commands arrive as intents in
 * onStartCommand, each carrying one of the ACTION_ strings and its extras; a queue arrives as a
 * JSON array of track objects. Player listener callbacks, a once-per-second progress tick and
 * artwork decoded on a background thread all lead to updateForegroundState and emitState, which
 * push state events through PlaybackPlugin. Commands, listener callbacks and the tick run inside
 * safely, which turns exceptions into playbackError events.
 */
package com.fenvoro.app;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;

import androidx.core.app.NotificationCompat;
import androidx.core.app.ServiceCompat;
import androidx.media3.common.AudioAttributes;
import androidx.media3.common.C;
import androidx.media3.common.MediaItem;
import androidx.media3.common.MediaMetadata;
import androidx.media3.common.PlaybackException;
import androidx.media3.common.Player;
import androidx.media3.common.audio.AudioProcessor;
import androidx.media3.exoplayer.DefaultLoadControl;
import androidx.media3.exoplayer.DefaultRenderersFactory;
import androidx.media3.exoplayer.ExoPlayer;
import androidx.media3.exoplayer.audio.AudioSink;
import androidx.media3.exoplayer.audio.DefaultAudioSink;
import androidx.media3.exoplayer.audio.TeeAudioProcessor;
import androidx.media3.exoplayer.source.DefaultMediaSourceFactory;
import androidx.media3.session.MediaSession;
import androidx.media3.session.MediaStyleNotificationHelper;

import com.getcapacitor.JSArray;
import com.getcapacitor.JSObject;

import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONException;
import org.json.JSONObject;

public class PlaybackService extends Service {
  /**
   * Intent actions that onStartCommand dispatches on; the notification buttons send PREVIOUS, PLAY
   * or PAUSE, and NEXT back to this same service.
   */
  public static final String ACTION_LOAD_QUEUE = "com.fenvoro.app.LOAD_QUEUE";
  public static final String ACTION_PLAY = "com.fenvoro.app.PLAY";
  public static final String ACTION_PAUSE = "com.fenvoro.app.PAUSE";
  public static final String ACTION_SEEK = "com.fenvoro.app.SEEK";
  public static final String ACTION_NEXT = "com.fenvoro.app.NEXT";
  public static final String ACTION_PREVIOUS = "com.fenvoro.app.PREVIOUS";
  public static final String ACTION_VOLUME = "com.fenvoro.app.VOLUME";
  public static final String ACTION_VISUALIZER = "com.fenvoro.app.VISUALIZER";
  public static final String ACTION_STOP = "com.fenvoro.app.STOP";

  /**
   * Extra keys read by loadQueue and by the seek, volume and visualizer commands.
   */
  public static final String EXTRA_QUEUE_JSON = "queueJson";
  public static final String EXTRA_START_INDEX = "startIndex";
  public static final String EXTRA_POSITION_MS = "positionMs";
  public static final String EXTRA_VOLUME = "volume";
  public static final String EXTRA_VISUALIZER_ENABLED = "visualizerEnabled";

  private static final String CHANNEL_ID = "fenvoro_playback";
  /**
   * Shared by startForeground and manager.notify, so each update replaces the one playback
   * notification instead of adding another.
   */
  private static final int NOTIFICATION_ID = 2401;

  /**
   * Fed by the TeeAudioProcessor built in onCreate; it is created at construction so it exists
   * before the audio sink is built.
   */
  private final NativeSpectrumSink spectrumSink = new NativeSpectrumSink();
  private final Handler mainHandler = new Handler(Looper.getMainLooper());
  /**
   * A single thread runs artwork downloads one at a time, in the order they are requested.
   */
  private final ExecutorService artworkExecutor = Executors.newSingleThreadExecutor();
  private ExoPlayer player;
  private MediaSession mediaSession;
  private Bitmap artwork;
  /**
   * Artwork URI of the current track, or "" when it has none; fetchArtworkAsync compares against
   * it to drop results for tracks no longer playing.
   */
  private String artworkUrl = "";

  /**
   * Reschedules itself every 1000 ms on the main looper from onCreate until onDestroy removes it,
   * and emits "progress" whether or not audio is playing.
   */
  private final Runnable progressEmitter = new Runnable() {
    @Override public void run() {
      safely(() -> emitState("progress"));
      mainHandler.postDelayed(this, 1000L);
    }
  };

  @Override public void onCreate() {
    super.onCreate();
    createNotificationChannel();
    // Replaces the sink's processor chain with one TeeAudioProcessor, which passes audio through
    // unchanged and hands each PCM buffer to spectrumSink.
    DefaultRenderersFactory renderersFactory = new DefaultRenderersFactory(this) {
      @Override protected AudioSink buildAudioSink(Context context, boolean enableFloatOutput, boolean enableAudioTrackPlaybackParams) {
        return new DefaultAudioSink.Builder(context).setAudioProcessors(new AudioProcessor[]{new TeeAudioProcessor(spectrumSink)}).build();
      }
    };
    // Buffers at least 15 s and at most 50 s, starts after 250 ms of media and resumes after 500
    // ms following a rebuffer; time thresholds take priority over the memory target.
    DefaultLoadControl loadControl = new DefaultLoadControl.Builder()
      .setBufferDurationsMs(15_000, 50_000, 250, 500)
      .setPrioritizeTimeOverSizeThresholds(true)
      .build();
    player = new ExoPlayer.Builder(this, renderersFactory)
      .setLoadControl(loadControl)
      .setMediaSourceFactory(new DefaultMediaSourceFactory(MediaCacheProvider.createDataSourceFactory(this)))
      .build();
    // The true flag makes the player handle audio focus itself, pausing or lowering volume when
    // another app takes focus.
    player.setAudioAttributes(new AudioAttributes.Builder()
      .setContentType(C.AUDIO_CONTENT_TYPE_MUSIC)
      .setUsage(C.USAGE_MEDIA)
      .build(), true);
    // Pauses when the output becomes noisy, for example when headphones are unplugged.
    player.setHandleAudioBecomingNoisy(true);
    // Holds wake and Wi-Fi locks while playing, so streaming continues with the screen off.
    player.setWakeMode(C.WAKE_MODE_NETWORK);
    player.addListener(new Player.Listener() {
      @Override public void onIsPlayingChanged(boolean isPlaying) {
        safely(() -> { updateForegroundState(); emitState("state"); });
      }
      @Override public void onMediaItemTransition(MediaItem mediaItem, int reason) {
        safely(() -> {
          // Artwork is cleared and artworkUrl set before the fetch starts, so the notification
          // never shows the previous track's image and late downloads for it are discarded.
          artwork = null;
          artworkUrl = mediaItem != null && mediaItem.mediaMetadata.artworkUri != null ? mediaItem.mediaMetadata.artworkUri.toString() : "";
          fetchArtworkAsync(artworkUrl);
          updateForegroundState();
          emitState("trackChanged");
        });
      }
      @Override public void onPlaybackStateChanged(int playbackState) {
        // Reaching STATE_ENDED is reported as "ended"; every other state change is reported as
        // "state".
        safely(() -> { updateForegroundState(); emitState(playbackState == Player.STATE_ENDED ? "ended" : "state"); });
      }
      @Override public void onPlayerError(PlaybackException error) {
        safely(() -> {
          // The error event carries the full state payload plus the player's message.
          JSObject payload = statePayload();
          payload.put("message", error.getMessage());
          PlaybackPlugin.emitNativeEvent("playbackError", payload);
        });
      }
    });
    // The session wraps the same player and is what MediaStyle in buildNotification binds to.
    mediaSession = new MediaSession.Builder(this, player).build();
    mainHandler.post(progressEmitter);
  }

  @Override public int onStartCommand(Intent intent, int flags, int startId) {
    safely(() -> {
      // startForeground runs on every command, before the null-intent check, so any start request
      // puts the service in the foreground; updateForegroundState below may detach it again if
      // nothing is playing.
      startForegroundCompat(buildNotification());
      if (intent == null || intent.getAction() == null) return;
      switch (intent.getAction()) {
        case ACTION_LOAD_QUEUE: loadQueue(intent); break;
        case ACTION_PLAY: player.play(); break;
        case ACTION_PAUSE: player.pause(); break;
        // A negative or missing position becomes 0.
        case ACTION_SEEK: player.seekTo(Math.max(0, intent.getLongExtra(EXTRA_POSITION_MS, 0))); break;
        // On the last item hasNextMediaItem is false and the command does nothing.
        case ACTION_NEXT: if (player.hasNextMediaItem()) player.seekToNextMediaItem(); break;
        // On the first track at 2 500 ms, neither branch applies and nothing happens.
        case ACTION_PREVIOUS:
          // Restart the current track if it has played for more than three seconds.
          if (player.getCurrentPosition() > 3_000) player.seekTo(0);
          else if (player.hasPreviousMediaItem()) player.seekToPreviousMediaItem();
          break;
        // A missing extra means full volume, and values are clamped to 0–1, so 1.4 becomes 1.
        case ACTION_VOLUME: player.setVolume(Math.max(0f, Math.min(1f, intent.getFloatExtra(EXTRA_VOLUME, 1f)))); break;
        case ACTION_VISUALIZER: spectrumSink.setEnabled(intent.getBooleanExtra(EXTRA_VISUALIZER_ENABLED, false)); break;
        // Returns early so updateForegroundState does not repost the notification that was just
        // removed.
        case ACTION_STOP:
          player.stop();
          player.clearMediaItems();
          ServiceCompat.stopForeground(this, ServiceCompat.STOP_FOREGROUND_REMOVE);
          stopSelf();
          return;
        default:
          break;
      }
      updateForegroundState();
    });
    // If the system kills the service, it is not recreated until a new command arrives.
    return START_NOT_STICKY;
  }

  /**
   * Builds one MediaItem per array element, filling missing fields with defaults; a missing
   * audioUrl gives an empty URI. An element that is not an object throws JSONException, which
   * rejects the whole queue. An empty array returns without touching the current queue.
   */
  private void loadQueue(Intent intent) {
    String queueJson = intent.getStringExtra(EXTRA_QUEUE_JSON);
    int startIndex = intent.getIntExtra(EXTRA_START_INDEX, 0);
    if (queueJson == null) return;
    try {
      JSArray tracks = new JSArray(queueJson);
      List<MediaItem> items = new ArrayList<>();
      for (int i = 0; i < tracks.length(); i++) {
        JSONObject track = tracks.getJSONObject(i);
        String imageUrl = track.optString("imageUrl", "");
        MediaMetadata.Builder metadata = new MediaMetadata.Builder()
          .setTitle(track.optString("title", "Unknown track"))
          .setArtist(track.optString("artist", "Rage BASS"));
        if (!imageUrl.isEmpty()) {
          metadata.setArtworkUri(Uri.parse(imageUrl));
        }
        items.add(new MediaItem.Builder()
          .setMediaId(track.optString("id", ""))
          .setUri(track.optString("audioUrl", ""))
          .setMediaMetadata(metadata.build())
          .build());
      }
      if (items.isEmpty()) return;
      // Clamps the start index into the list; with 5 items, 9 becomes 4 and -2 becomes 0.
      int safeIndex = Math.max(0, Math.min(startIndex, items.size() - 1));
      // Replaces the whole queue and starts at 0 ms; play-when-ready is set before prepare so
      // playback begins as soon as enough is buffered.
      player.setMediaItems(items, safeIndex, 0L);
      player.setPlayWhenReady(true);
      player.prepare();
    } catch (JSONException error) {
      JSObject payload = new JSObject();
      payload.put("message", "Invalid native playback queue: " + error.getMessage());
      PlaybackPlugin.emitNativeEvent("playbackError", payload);
    }
  }

  /**
   * Times are reported in seconds as doubles, so 183 500 ms becomes 183.5; an unknown duration
   * (C.TIME_UNSET) and negative values become 0.
   */
  private JSObject statePayload() {
    JSObject data = new JSObject();
    long duration = player == null ? 0 : player.getDuration();
    data.put("activeIndex", player == null ? -1 : player.getCurrentMediaItemIndex());
    data.put("trackId", player == null || player.getCurrentMediaItem() == null ? "" : player.getCurrentMediaItem().mediaId);
    data.put("isPlaying", player != null && player.isPlaying());
    data.put("playWhenReady", player != null && player.getPlayWhenReady());
    data.put("isBuffering", player != null && player.getPlaybackState() == Player.STATE_BUFFERING);
    data.put("position", player == null ? 0D : Math.max(0, player.getCurrentPosition()) / 1000.0);
    data.put("duration", duration == C.TIME_UNSET ? 0D : Math.max(0, duration) / 1000.0);
    return data;
  }

  private void emitState(String eventName) {
    if (player == null) return;
    PlaybackPlugin.emitNativeEvent(eventName, statePayload());
  }

  /**
   * While playing, the service stays in the foreground with an ongoing notification. When paused,
   * it leaves the foreground but keeps the notification, which is no longer ongoing, and reposts
   * it only if the queue is non-empty.
   */
  private void updateForegroundState() {
    if (player == null) return;
    Notification notification = buildNotification();
    if (player.isPlaying()) {
      startForegroundCompat(notification);
    } else {
      ServiceCompat.stopForeground(this, ServiceCompat.STOP_FOREGROUND_DETACH);
      NotificationManager manager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
      if (manager != null && player.getMediaItemCount() > 0) manager.notify(NOTIFICATION_ID, notification);
    }
  }

  /**
   * Reflects the current item's metadata and the play state: the middle action switches between
   * Pause and Play, and the compact view shows all three actions.
   */
  private Notification buildNotification() {
    MediaMetadata metadata = player == null || player.getCurrentMediaItem() == null ?
      MediaMetadata.EMPTY : player.getCurrentMediaItem().mediaMetadata;
    Intent launch = getPackageManager().getLaunchIntentForPackage(getPackageName());
    PendingIntent openApp = launch == null ? null : PendingIntent.getActivity(
      this, 0, launch,
      PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    boolean isPlaying = player != null && player.isPlaying();
    NotificationCompat.Builder builder = new NotificationCompat.Builder(this, CHANNEL_ID)
      .setSmallIcon(R.mipmap.ic_launcher)
      .setContentTitle(metadata.title == null ? "Rage BASS" : metadata.title)
      .setContentText(metadata.artist == null ? "" : metadata.artist)
      .setContentIntent(openApp)
      .setOnlyAlertOnce(true)
      .setOngoing(isPlaying)
      .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
      .setCategory(NotificationCompat.CATEGORY_TRANSPORT)
      .addAction(androidx.media3.ui.R.drawable.exo_notification_previous, "Previous", serviceAction(ACTION_PREVIOUS, 1))
      .addAction(isPlaying ? androidx.media3.ui.R.drawable.exo_notification_pause : androidx.media3.ui.R.drawable.exo_notification_play,
        isPlaying ? "Pause" : "Play", serviceAction(isPlaying ? ACTION_PAUSE : ACTION_PLAY, 2))
      .addAction(androidx.media3.ui.R.drawable.exo_notification_next, "Next", serviceAction(ACTION_NEXT, 3))
      .setStyle(mediaSession == null ? null : new MediaStyleNotificationHelper.MediaStyle(mediaSession).setShowActionsInCompactView(0, 1, 2));
    if (artwork != null) builder.setLargeIcon(artwork);
    return builder.build();
  }

  /**
   * Wraps an explicit intent to this service; FLAG_IMMUTABLE keeps the receiving side from
   * altering it, and each button passes its own request code.
   */
  private PendingIntent serviceAction(String action, int requestCode) {
    return PendingIntent.getService(this, requestCode,
      new Intent(this, PlaybackService.class).setAction(action),
      PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
  }

  /**
   * A failed download or decode leaves bitmap null, and that null is still posted. The result is
   * applied on the main thread only if the URL still matches artworkUrl.
   */
  private void fetchArtworkAsync(String url) {
    if (url == null || url.isEmpty()) return;
    artworkExecutor.execute(() -> {
      Bitmap bitmap = null;
      try (InputStream stream = new URL(url).openStream()) {
        bitmap = BitmapFactory.decodeStream(stream);
      } catch (Exception ignored) {}
      Bitmap result = bitmap;
      mainHandler.post(() -> {
        // Ignore artwork for a track that is no longer current.
        if (!url.equals(artworkUrl)) return;
        artwork = result;
        updateForegroundState();
      });
    });
  }

  @Override public IBinder onBind(Intent intent) { return null; }

  private void createNotificationChannel() {
    // Notification channels exist only from Android O; on older versions the channel id is
    // ignored.
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return;
    // Low importance shows the controls without a sound.
    NotificationChannel channel = new NotificationChannel(CHANNEL_ID, "Playback", NotificationManager.IMPORTANCE_LOW);
    channel.setDescription("Rage BASS playback controls");
    NotificationManager manager = getSystemService(NotificationManager.class);
    if (manager != null) manager.createNotificationChannel(channel);
  }

  private void startForegroundCompat(Notification notification) {
    // From Android Q, the media-playback foreground type is passed explicitly.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
      startForeground(NOTIFICATION_ID, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PLAYBACK);
    } else {
      startForeground(NOTIFICATION_ID, notification);
    }
  }

  /**
   * Any exception from the action is reported as a playbackError event; the inner try keeps a
   * failure while emitting that event from escaping too.
   */
  private void safely(Runnable action) {
    try {
      action.run();
    } catch (Exception error) {
      JSObject payload = new JSObject();
      payload.put("message", "Playback service error: " + error.getMessage());
      try { PlaybackPlugin.emitNativeEvent("playbackError", payload); } catch (Exception ignored) {}
    }
  }

  @Override public void onDestroy() {
    // The tick is stopped and the executor interrupted before the session and then the player are
    // released, so no queued work touches a released player.
    spectrumSink.setEnabled(false);
    mainHandler.removeCallbacks(progressEmitter);
    artworkExecutor.shutdownNow();
    if (mediaSession != null) mediaSession.release();
    if (player != null) player.release();
    super.onDestroy();
  }
}
