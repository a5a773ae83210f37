/*
 * Drives the Playback plugin end to end. Each test serves two generated WAV tones and a PNG from a
 * local HTTP server, sends calls through Host as the page would, and checks the recorded event
 * lines against the ExoPlayer and notification inside PlaybackService. call() waits for the
 * answer, then steps 300 ms so service starts are delivered. player() and notification() read the
 * running service, so they work only while host.service is set. Waiting relies on Host.await,
 * which scans every line recorded so far, not just the new ones.
 */
package com.fenvoro.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Icon;

import androidx.media3.common.C;
import androidx.media3.exoplayer.ExoPlayer;

import com.getcapacitor.JSArray;
import com.getcapacitor.JSObject;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.function.Predicate;

import org.json.JSONArray;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class PlaybackTest {
	/** The centres of visualizer bands 35 and 30. */
	private static final double BAND_35_HZ = 1051.66;
	private static final double BAND_30_HZ = 646.78;
	/**
	 * TONE is kept so whatPlayedIsInTheCache can compare the cached byte count with the served
	 * file's length.
	 */
	private static final byte[] TONE = tone(BAND_35_HZ);

	private HttpServer server;
	private String base;
	private Host host;

	@Before
	public void start() throws Exception {
		// A 32×24 bitmap, so the notification test can recognise the artwork by its 32-pixel
		// width.
		Bitmap art = Bitmap.createBitmap(32, 24, Bitmap.Config.ARGB_8888);
		ByteArrayOutputStream png = new ByteArrayOutputStream();
		art.compress(Bitmap.CompressFormat.PNG, 100, png);
		// Port 0 lets the system pick a free port, and base is built from the port actually bound.
		server = HttpFiles.serve(0, Map.of("/a.wav", TONE, "/b.wav", tone(BAND_30_HZ), "/art.png", png.toByteArray()));
		base = "http://127.0.0.1:" + server.getAddress().getPort();
		host = new Host();
	}

	@After
	public void stop() {
		// Destroys any service still running before the server stops.
		host.close();
		server.stop(0);
	}

	/** Four seconds of a sine tone as 16-bit mono PCM WAV at 11025 Hz. */
	private static byte[] tone(double frequency) {
		// At 11,025 frames a second for four seconds, frames is 44,100 and the data chunk is
		// 88,200 bytes. The whole file is 44 + 88,200 = 88,244 bytes, and the RIFF size field is
		// 36 + 88,200 = 88,236.
		int rate = 11_025, frames = rate * 4;
		ByteBuffer wav = ByteBuffer.allocate(44 + frames * 2).order(ByteOrder.LITTLE_ENDIAN);
		// Header fields in order: RIFF size, a 16-byte fmt chunk, PCM format 1, one channel,
		// sample rate, byte rate rate × 2 = 22,050, block align 2, 16 bits per sample, then the
		// data chunk's size.
		wav.put("RIFF".getBytes(StandardCharsets.US_ASCII)).putInt(36 + frames * 2).put("WAVEfmt ".getBytes(StandardCharsets.US_ASCII))
			.putInt(16).putShort((short) 1).putShort((short) 1).putInt(rate).putInt(rate * 2).putShort((short) 2).putShort((short) 16)
			.put("data".getBytes(StandardCharsets.US_ASCII)).putInt(frames * 2);
		// An amplitude of 12,000 stays inside the 16-bit range of ±32,767, so the sine never
		// clips.
		for (int i = 0; i < frames; i++) wav.putShort((short) (12_000 * Math.sin(2 * Math.PI * frequency * i / rate)));
		return wav.array();
	}

	private JSObject track(String id) {
		return new JSObject().put("id", id).put("title", "Title " + id).put("artist", "Artist " + id)
			.put("audioUrl", base + "/" + id + ".wav").put("imageUrl", base + "/art.png");
	}

	/**
	 * Takes plain Objects so a queue entry can be a partial JSObject, such as one carrying only an
	 * audioUrl.
	 */
	private void load(int startIndex, Object... tracks) {
		JSArray queue = new JSArray();
		for (Object track : tracks) queue.put(track);
		call("loadQueue", new JSObject().put("tracks", queue).put("startIndex", startIndex));
	}

	/**
	 * Stepping 300 ms after the answer runs the main looper and delivers any service start the
	 * call caused, so player() then finds host.service set.
	 */
	private JSObject call(String method, JSObject options) {
		JSObject answer = host.answer(host.call("Playback", method, options));
		host.run(300);
		return answer;
	}

	/**
	 * Host.await scans from the first recorded line, so this can return an event that arrived
	 * before the call under test. Tests that need a later event match on a field such as trackId
	 * or activeIndex.
	 */
	private JSObject event(String name, Predicate<JSObject> match) {
		JSObject line = host.await(l -> name.equals(l.getString("event")) && match.test(l.getJSObject("data")), 10_000);
		assertNotNull("no " + name + " event", line);
		return line.getJSObject("data");
	}

	/** The first event of that name since mark. */
	private JSObject first(int mark, String name) {
		// Unlike event, this looks only at lines after mark and does not wait, so the event must
		// already be recorded; the 300 ms of stepping in call gives it time.
		for (JSObject line : host.lines.subList(mark, host.lines.size())) if (name.equals(line.getString("event"))) return line.getJSObject("data");
		throw new AssertionError("no " + name + " event");
	}

	private ExoPlayer player() {
		// Reads the service's private player field by reflection. host.service must be non-null,
		// that is, started and not stopped by itself.
		return ReflectionHelpers.getField(host.service.get(), "player");
	}

	private Notification notification() {
		NotificationManager manager = (NotificationManager) host.app.getSystemService(Context.NOTIFICATION_SERVICE);
		// Null when no notification with that id is posted, as after stop.
		return shadowOf(manager).getNotification(2401);
	}

	@Test
	public void loadQueuePlaysTheStartTrackInTheForeground() {
		// Start index 1 picks the second entry, which has only an audioUrl, so the assertions
		// below see the service's fallback title and artist.
		load(1, track("a"), new JSObject().put("audioUrl", base + "/b.wav"));
		JSObject playing = event("state", data -> data.getBool("isPlaying"));
		assertEquals(1, (int) playing.getInteger("activeIndex"));
		// 4.0 s is the length of the generated tone.
		assertEquals(4.0, playing.optDouble("duration"), 0.01);
		assertNotNull(shadowOf(host.service.get()).getLastForegroundNotification());
		assertEquals(2, player().getMediaItemCount());
		assertEquals("Unknown track", player().getCurrentMediaItem().mediaMetadata.title.toString());
		assertEquals("Rage BASS", player().getCurrentMediaItem().mediaMetadata.artist.toString());
		// The tone lasts 4 s, so a position of at least 3.9 means it played nearly to the end.
		event("ended", data -> data.optDouble("position") >= 3.9);
	}

	@Test
	public void queueRulesKeepTheOldQueueAndClampTheStartIndex() {
		load(0, track("a"), track("b"));
		call("pause", new JSObject());
		// A queue whose entry is not an object is reported through a playbackError event.
		call("loadQueue", new JSObject().put("tracks", new JSArray().put("not a track")));
		assertTrue(event("playbackError", data -> true).getString("message").startsWith("Invalid native playback queue"));
		call("loadQueue", new JSObject().put("tracks", new JSArray()));
		// Neither the invalid queue nor the empty one replaced the two-track queue loaded first.
		assertEquals(2, player().getMediaItemCount());
		assertEquals(base + "/a.wav", player().getMediaItemAt(0).localConfiguration.uri.toString());
		int mark = host.lines.size();
		// startIndex 5 on three tracks is clamped to the last index, 2.
		load(5, track("a"), track("b"), track("a"));
		assertEquals(2, (int) first(mark, "trackChanged").getInteger("activeIndex"));
		mark = host.lines.size();
		// A negative startIndex is clamped to 0, so the first track, b, becomes active.
		load(-1, track("b"), track("a"));
		assertEquals("b", first(mark, "trackChanged").getString("trackId"));
	}

	@Test
	public void transportReachesThePlayer() {
		load(0, track("a"), track("b"));
		// Waits until track index 1, the last one, has ended, so the whole queue has played
		// through.
		event("ended", data -> data.getInteger("activeIndex") == 1);
		call("pause", new JSObject());
		assertFalse(player().getPlayWhenReady());
		// At the end of track 1 the first previous rewinds it to its start; only the second
		// previous moves to index 0.
		call("previous", new JSObject());
		assertEquals(1, player().getCurrentMediaItemIndex());
		assertEquals(0, player().getCurrentPosition());
		call("previous", new JSObject());
		assertEquals(0, player().getCurrentMediaItemIndex());
		call("next", new JSObject());
		assertEquals(1, player().getCurrentMediaItemIndex());
		// Seek takes seconds: 2.5 becomes 2,500 ms, and a negative position is clamped to 0.
		call("seek", new JSObject().put("position", 2.5));
		assertEquals(2_500, player().getCurrentPosition());
		call("seek", new JSObject().put("position", -5));
		assertEquals(0, player().getCurrentPosition());
		call("play", new JSObject());
		assertTrue(player().getPlayWhenReady());
		call("stop", new JSObject());
		// stop reports a trackChanged with an empty trackId. host.service is null because Host
		// destroys a service that stopped itself.
		event("trackChanged", data -> "".equals(data.getString("trackId")));
		assertNull(host.service);
		assertNull(notification());
	}

	@Test
	public void volumeClampsToOneRangeAndDefaultsToOne() {
		call("setVolume", new JSObject().put("volume", 0.25));
		assertEquals(0.25f, player().getVolume(), 0.001f);
		// Values above 1 clamp to 1 and values below 0 clamp to 0; a call with no volume sets 1.
		call("setVolume", new JSObject().put("volume", 1.7));
		assertEquals(1f, player().getVolume(), 0.001f);
		call("setVolume", new JSObject().put("volume", -2));
		assertEquals(0f, player().getVolume(), 0.001f);
		call("setVolume", new JSObject());
		assertEquals(1f, player().getVolume(), 0.001f);
	}

	@Test
	public void eventsCarryThePlayersStateAndErrors() {
		load(0, track("a"));
		// Each of these four event kinds must carry all seven state keys.
		for (String name : new String[] {"trackChanged", "state", "ended", "progress"}) {
			JSObject data = event(name, d -> true);
			for (String key : new String[] {"activeIndex", "trackId", "isPlaying", "playWhenReady", "isBuffering", "position", "duration"}) {
				assertTrue(name + " lacks " + key, data.has(key));
			}
		}
		JSObject ended = event("ended", data -> true);
		assertEquals("a", ended.getString("trackId"));
		assertEquals(4.0, ended.optDouble("duration"), 0.01);
		int progress = 0, mark = host.lines.size();
		// 2,100 ms of stepping must yield two or three progress events; the range allows for where
		// the window falls against the events' timing.
		host.run(2_100);
		for (JSObject line : host.lines.subList(mark, host.lines.size())) if ("progress".equals(line.getString("event"))) progress++;
		assertTrue(progress == 2 || progress == 3);
		// missing.wav is not among the served paths, so HttpFiles answers 404 and the service
		// reports a playbackError naming the track.
		load(0, track("missing"));
		assertEquals("missing", event("playbackError", data -> data.has("trackId")).getString("trackId"));
	}

	@Test
	public void aToneLightsTheVisualizerBandsNearItsFrequency() throws Exception {
		// The visualizer is enabled before loading so bands arrive while the tone plays.
		call("setVisualizerEnabled", new JSObject().put("enabled", true));
		load(0, track("a"));
		JSONArray bands = event("visualizer", data -> true).getJSONArray("bands");
		assertEquals(64, bands.length());
		int loudest = 0;
		for (int band = 0; band < 64; band++) {
			assertTrue(bands.getDouble(band) >= 0 && bands.getDouble(band) <= 1);
			if (bands.getDouble(band) > bands.getDouble(loudest)) loudest = band;
		}
		// The tone sits at band 35's centre, so band 35 must be the loudest and above 0.5.
		assertEquals(35, loudest);
		assertTrue(bands.getDouble(35) > 0.5);
		event("ended", data -> true);
		// After disabling, playing b to its end must produce no visualizer event at all.
		call("setVisualizerEnabled", new JSObject().put("enabled", false));
		int seen = host.lines.size();
		load(0, track("b"));
		event("ended", data -> "b".equals(data.getString("trackId")));
		for (JSObject line : host.lines.subList(seen, host.lines.size())) assertFalse("visualizer".equals(line.getString("event")));
	}

	@Test
	public void notificationShowsTheTrackAndSendsActionsToTheService() throws Exception {
		load(0, track("a"));
		event("ended", data -> true);
		call("pause", new JSObject());
		Notification notification = notification();
		// The large icon can be missing when the notification first shows, so this polls up to 100
		// rounds of 50 ms, five seconds, until it appears.
		for (int wait = 0; notification.getLargeIcon() == null && wait < 100; wait++) {
			host.run(50);
			notification = notification();
		}
		assertEquals("Title a", notification.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
		assertEquals("Artist a", notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
		assertEquals(R.mipmap.ic_launcher, notification.getSmallIcon().getResId());
		Icon large = notification.getLargeIcon();
		// A width of 32 matches the served artwork bitmap.
		assertEquals(32, large.loadDrawable(host.app).getIntrinsicWidth());
		assertEquals(MainActivity.class.getName(), shadowOf(notification.contentIntent).getSavedIntent().getComponent().getClassName());
		assertNotNull(notification.extras.getParcelable(Notification.EXTRA_MEDIA_SESSION));
		assertEquals(3, notification.actions.length);
		// While paused, the middle of the three actions offers Play, and sending its intent must
		// resume the player.
		assertEquals("Play", notification.actions[1].title.toString());
		for (Notification.Action action : notification.actions) assertNotNull(action.getIcon().loadDrawable(host.app));
		notification.actions[1].actionIntent.send();
		host.run(300);
		assertTrue(player().getPlayWhenReady());
	}

	@Test
	public void whatPlayedIsInTheCache() {
		load(0, track("a"));
		event("ended", data -> true);
		// The cached length equals the full 88,244-byte file, so the whole track was cached as it
		// played.
		assertEquals(TONE.length, MediaCacheProvider.getCache(host.app).getCachedBytes(base + "/a.wav", 0, C.LENGTH_UNSET));
	}
}
