package com.fenvoro.app;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Looper;

import com.getcapacitor.Bridge;
import com.getcapacitor.JSObject;
import com.getcapacitor.MessageHandler;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginResult;

import java.time.Duration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Predicate;

import org.json.JSONException;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowWebView;

/**
 * Android's and the page's parts under Robolectric: starts MainActivity as the launcher does, delivers each
 * service intent the app starts to PlaybackService, and calls the plugins through the Capacitor bridge as the
 * page's JavaScript does, keeping every result, rejection and event as one JSON line.
 */
final class Host {
	static final String[] PLAYBACK_EVENTS = {"state", "trackChanged", "ended", "progress", "playbackError", "visualizer"};

	final Application app = RuntimeEnvironment.getApplication();
	final List<JSObject> lines = new CopyOnWriteArrayList<>();
	final ActivityController<MainActivity> activity;
	final Bridge bridge;
	ServiceController<PlaybackService> service;
	private final Map<String, String> events = new HashMap<>();
	private final MessageHandler handler;
	private int callbacks;
	private int starts;

	Host() {
		PackageInfo webView = new PackageInfo();
		webView.packageName = "com.google.android.webview";
		webView.versionName = "120.0.0.0";
		ShadowWebView.setCurrentWebViewPackage(webView);
		activity = Robolectric.buildActivity(MainActivity.class).setup();
		bridge = activity.get().getBridge();
		handler = new MessageHandler(bridge, bridge.getWebView(), null) {
			@Override public void sendResponseMessage(PluginCall call, PluginResult success, PluginResult error) {
				JSObject line = new JSObject().put("pluginId", call.getPluginId());
				String event = events.get(call.getCallbackId());
				if (event != null) line.put("event", event);
				else line.put("methodName", call.getMethodName()).put("callbackId", call.getCallbackId());
				PluginResult result = error == null ? success : error;
				try {
					line.put("success", error == null).put(error == null ? "data" : "error", new JSObject(result == null ? "{}" : result.toString()));
				} catch (JSONException unreadable) {
					throw new IllegalStateException(unreadable);
				}
				lines.add(line);
			}
		};
		for (String event : PLAYBACK_EVENTS) listen("Playback", event);
		listen("AppUpdate", "updateProgress");
	}

	private void listen(String pluginId, String event) {
		events.put(String.valueOf(callbacks + 1), event);
		call(pluginId, "addListener", new JSObject().put("eventName", event));
	}

	/** Sends one call as the page does and returns its callbackId. */
	String call(String pluginId, String method, JSObject options) {
		String callbackId = String.valueOf(++callbacks);
		bridge.callPluginMethod(pluginId, method, new PluginCall(handler, pluginId, callbackId, method, options));
		return callbackId;
	}

	/** The answer to a call, waited for up to ten seconds. */
	JSObject answer(String callbackId) {
		return await(line -> callbackId.equals(line.getString("callbackId")), 10_000);
	}

	/** Runs the main looper and delivers service starts until a new line matches, or null after timeoutMs. */
	JSObject await(Predicate<JSObject> match, long timeoutMs) {
		int seen = 0;
		for (long waited = 0; waited <= timeoutMs; waited += 10) {
			for (; seen < lines.size(); seen++) if (match.test(lines.get(seen))) return lines.get(seen);
			step();
		}
		return null;
	}

	void run(long ms) {
		for (long waited = 0; waited < ms; waited += 10) step();
	}

	/** Ends the run as Android ends the app's process: the service, if still running, is destroyed. */
	void close() {
		if (service != null) service.destroy();
		service = null;
	}

	private void step() {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
		Intent intent;
		while ((intent = shadowOf(app).getNextStartedService()) != null) {
			if (service == null) service = Robolectric.buildService(PlaybackService.class, intent).create();
			service.withIntent(intent).startCommand(0, ++starts);
			if (shadowOf(service.get()).isStoppedBySelf()) {
				service.destroy();
				service = null;
			}
		}
		try {
			Thread.sleep(10);
		} catch (InterruptedException error) {
			Thread.currentThread().interrupt();
		}
	}
}
