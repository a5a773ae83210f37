/*
 * Bridges web playback commands to PlaybackService. Each plugin method packs its arguments into an
 * Intent with an action constant and starts the service in the foreground, resolving once the
 * Intent is handed over rather than when playback reacts. In the other direction, emitNativeEvent
 * lets native code such as the spectrum sink reach web listeners through the most recently loaded
 * plugin instance, posting to the main thread. Events are dropped when no instance is alive.
 */
package com.fenvoro.app;

import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import androidx.core.content.ContextCompat;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

import java.lang.ref.WeakReference;

@CapacitorPlugin(name = "Playback")
public class PlaybackPlugin extends Plugin {
	private static final Handler mainHandler = new Handler(Looper.getMainLooper());
	/**
	 * Weak, so the static field does not keep a destroyed plugin alive; load sets it and
	 * handleOnDestroy clears it.
	 */
	private static WeakReference<PlaybackPlugin> instance = new WeakReference<>(null);

	@Override
	public void load() {
		instance = new WeakReference<>(this);
	}

	@Override
	protected void handleOnDestroy() {
		instance.clear();
		super.handleOnDestroy();
	}

	public static void emitNativeEvent(String eventName, JSObject payload) {
		// Audio threads can call this, since delivery happens on the main looper; the instance is
		// looked up when the task runs, so an event posted just before destroy is dropped.
		mainHandler.post(() -> {
			PlaybackPlugin plugin = instance.get();
			if (plugin != null) plugin.notifyListeners(eventName, payload);
		});
	}

	/**
	 * Shared by the commands that carry no arguments; ContextCompat uses startForegroundService on
	 * API 26 and above, where a plain start from the background can throw.
	 */
	private void send(PluginCall call, String action) {
		try {
			ContextCompat.startForegroundService(
				getContext(),
				new Intent(getContext(), PlaybackService.class).setAction(action)
			);
			call.resolve();
		} catch (Exception error) {
			call.reject("Native playback command failed: " + error.getMessage());
		}
	}

	@PluginMethod
	public void loadQueue(PluginCall call) {
		try {
			Intent intent = new Intent(getContext(), PlaybackService.class)
				.setAction(PlaybackService.ACTION_LOAD_QUEUE);
			// Tracks reach the service as a JSON string; a missing tracks array throws here and
			// rejects the call.
			intent.putExtra(PlaybackService.EXTRA_QUEUE_JSON, call.getArray("tracks").toString());
			intent.putExtra(PlaybackService.EXTRA_START_INDEX, call.getInt("startIndex", 0));
			ContextCompat.startForegroundService(getContext(), intent);
			call.resolve();
		} catch (Exception error) {
			call.reject("Failed to load native playback queue: " + error.getMessage());
		}
	}

	@PluginMethod public void play(PluginCall call) { send(call, PlaybackService.ACTION_PLAY); }
	@PluginMethod public void pause(PluginCall call) { send(call, PlaybackService.ACTION_PAUSE); }
	@PluginMethod public void next(PluginCall call) { send(call, PlaybackService.ACTION_NEXT); }
	@PluginMethod public void previous(PluginCall call) { send(call, PlaybackService.ACTION_PREVIOUS); }
	@PluginMethod public void stop(PluginCall call) { send(call, PlaybackService.ACTION_STOP); }

	@PluginMethod
	public void seek(PluginCall call) {
		Intent intent = new Intent(getContext(), PlaybackService.class)
			.setAction(PlaybackService.ACTION_SEEK);
		// Position arrives in seconds and is sent in whole milliseconds, so 12.5 becomes 12500; a
		// missing value seeks to 0.
		intent.putExtra(PlaybackService.EXTRA_POSITION_MS, (long) (call.getDouble("position", 0D) * 1000D));
		try {
			ContextCompat.startForegroundService(getContext(), intent);
			call.resolve();
		} catch (Exception error) {
			call.reject("Native seek failed: " + error.getMessage());
		}
	}

	@PluginMethod
	public void setVolume(PluginCall call) {
		Intent intent = new Intent(getContext(), PlaybackService.class)
			.setAction(PlaybackService.ACTION_VOLUME);
		// A missing volume defaults to 1; no range check is applied here.
		intent.putExtra(PlaybackService.EXTRA_VOLUME, call.getDouble("volume", 1D).floatValue());
		try {
			ContextCompat.startForegroundService(getContext(), intent);
			call.resolve();
		} catch (Exception error) {
			call.reject("Native volume failed: " + error.getMessage());
		}
	}

	@PluginMethod
	public void setVisualizerEnabled(PluginCall call) {
		Intent intent = new Intent(getContext(), PlaybackService.class)
			.setAction(PlaybackService.ACTION_VISUALIZER);
		// A missing enabled flag turns the visualizer off.
		intent.putExtra(PlaybackService.EXTRA_VISUALIZER_ENABLED, call.getBoolean("enabled", false));
		try {
			ContextCompat.startForegroundService(getContext(), intent);
			call.resolve();
		} catch (Exception error) {
			call.reject("Native visualizer command failed: " + error.getMessage());
		}
	}
}
