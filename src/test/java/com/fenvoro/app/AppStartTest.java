/*
 * Starts the app once and checks that the bridge registers the Playback and AppUpdate plugins and
 * answers a call to each: a volume change resolves with success, and a download from an ftp URL is
 * rejected with its error message.
 */
package com.fenvoro.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import com.getcapacitor.JSObject;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AppStartTest {
	@Test
	public void bridgeComesUpWithBothPluginsCallable() {
		Host host = new Host();
		assertNotNull(host.bridge.getPlugin("Playback"));
		assertNotNull(host.bridge.getPlugin("AppUpdate"));
		JSObject answer = host.answer(host.call("Playback", "setVolume", new JSObject().put("volume", 0.5)));
		assertEquals(true, answer.getBool("success"));
		answer = host.answer(host.call("AppUpdate", "downloadAndInstall", new JSObject().put("url", "ftp://elsewhere/x.apk")));
		assertEquals("Invalid update URL", answer.getJSObject("error").getString("message"));
		host.close();
	}
}
