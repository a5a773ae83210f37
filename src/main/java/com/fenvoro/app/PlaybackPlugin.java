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
		mainHandler.post(() -> {
			PlaybackPlugin plugin = instance.get();
			if (plugin != null) plugin.notifyListeners(eventName, payload);
		});
	}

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
				.setAction("com.fenvoro.app.LOAD_QUEUE");
			intent.putExtra("queueJson", call.getArray("tracks").toString());
			intent.putExtra("startIndex", call.getInt("startIndex", 0));
			ContextCompat.startForegroundService(getContext(), intent);
			call.resolve();
		} catch (Exception error) {
			call.reject("Failed to load native playback queue: " + error.getMessage());
		}
	}

	@PluginMethod public void play(PluginCall call) { send(call, "com.fenvoro.app.PLAY"); }
	@PluginMethod public void pause(PluginCall call) { send(call, "com.fenvoro.app.PAUSE"); }
	@PluginMethod public void next(PluginCall call) { send(call, "com.fenvoro.app.NEXT"); }
	@PluginMethod public void previous(PluginCall call) { send(call, "com.fenvoro.app.PREVIOUS"); }
	@PluginMethod public void stop(PluginCall call) { send(call, "com.fenvoro.app.STOP"); }

	@PluginMethod
	public void seek(PluginCall call) {
		Intent intent = new Intent(getContext(), PlaybackService.class)
			.setAction("com.fenvoro.app.SEEK");
		intent.putExtra("positionMs", (long) (call.getDouble("position", 0D) * 1000D));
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
			.setAction("com.fenvoro.app.VOLUME");
		intent.putExtra("volume", call.getDouble("volume", 1D).floatValue());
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
			.setAction("com.fenvoro.app.VISUALIZER");
		intent.putExtra("visualizerEnabled", call.getBoolean("enabled", false));
		try {
			ContextCompat.startForegroundService(getContext(), intent);
			call.resolve();
		} catch (Exception error) {
			call.reject("Native visualizer command failed: " + error.getMessage());
		}
	}
}
