/*
 * Tests the AppUpdate plugin against a local HttpFiles server bound to the port of the update host
 * the build configures, so the plugin's own URLs reach files the test controls. check() writes the
 * manifest into the same map the server reads on every request, so each call sees the newest one.
 * The tests cover version comparison, a failed check, downloading the APK and handing it to the
 * installer, and opening the settings screen when installs are not allowed.
 */
package com.fenvoro.app;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.provider.Settings;

import com.getcapacitor.JSObject;
import com.sun.net.httpserver.HttpServer;

import java.io.InputStream;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

@RunWith(RobolectricTestRunner.class)
public class UpdateTest {
	/** The update host that the build points AppUpdatePlugin at. */
	private static final String HOST = System.getProperty("fenvoro.updateHost");
	private final Map<String, byte[]> files = new HashMap<>();
	private final byte[] apk = new byte[200_000];
	private HttpServer server;
	private Host host;

	@Before
	public void start() throws Exception {
		// Each byte is i × 31 cut to a byte, so the content varies along the file and a truncated
		// or shifted copy fails assertArrayEquals.
		for (int i = 0; i < apk.length; i++) apk[i] = (byte) (i * 31);
		files.put("/android/b54.apk", apk);
		files.put("/android/empty.apk", new byte[0]);
		// Only the port of HOST is used; the server itself binds 127.0.0.1.
		server = HttpFiles.serve(URI.create(HOST).getPort(), files);
		host = new Host();
	}

	@After
	public void stop() {
		host.close();
		server.stop(0);
	}

	private JSObject check(String manifest) {
		files.put("/android/latest.json", manifest.getBytes(StandardCharsets.UTF_8));
		JSObject answer = host.answer(host.call("AppUpdate", "check", new JSObject()));
		// Returns the result data on success and the error object otherwise, so each test reads
		// either one the same way.
		return answer.getBool("success") ? answer.getJSObject("data") : answer.getJSObject("error");
	}

	private JSObject download(String url) {
		return host.answer(host.call("AppUpdate", "downloadAndInstall", new JSObject().put("url", url)));
	}

	@Test
	public void checkFindsANewerBuildOnTheHost() {
		JSObject result = check("{\"version\":\"b54\",\"versionCode\":54,\"pathname\":\"android/b54.apk\"}");
		assertEquals(true, result.getBool("available"));
		assertEquals("b54", result.getString("latestVersion"));
		assertEquals(BuildConfig.VERSION_NAME, result.getString("currentVersion"));
		// downloadUrl is the manifest's pathname appended to HOST.
		assertEquals(HOST + "android/b54.apk", result.getString("downloadUrl"));
	}

	@Test
	public void versionCodeElseVersionNamesDecide() {
		// versionCode 52 outweighs the higher name b99. Without a versionCode the names decide:
		// b54 is newer and b53 is not. A manifest with no pathname is not available even with a
		// newer code.
		assertEquals(false, check("{\"version\":\"b99\",\"versionCode\":52,\"pathname\":\"android/b54.apk\"}").getBool("available"));
		assertEquals(true, check("{\"version\":\"b54\",\"pathname\":\"android/b54.apk\"}").getBool("available"));
		assertEquals(false, check("{\"version\":\"b53\",\"pathname\":\"android/b54.apk\"}").getBool("available"));
		assertEquals(false, check("{\"version\":\"b54\",\"versionCode\":54}").getBool("available"));
		int dotted = ReflectionHelpers.callStaticMethod(AppUpdatePlugin.class, "compareVersions",
			ClassParameter.from(String.class, "v1.10.0"), ClassParameter.from(String.class, "1.9.7-debug"));
		// Components compare as numbers, so 10 beats 9, although as text "1.10" sorts before
		// "1.9"; the leading v and the -debug suffix do not change the result.
		assertTrue(dotted > 0);
		server.stop(0);
		// With the server stopped, the check rejects with the failure prefix.
		assertTrue(check("{}").getString("message").startsWith("Update check failed: "));
	}

	@Test
	public void downloadInstallsTheApkThroughTheFileProvider() throws Exception {
		shadowOf(host.app.getPackageManager()).setCanRequestPackageInstalls(true);
		assertEquals(true, download(HOST + "android/b54.apk").getBool("success"));
		// The download lands byte for byte in updates/fenvoro-update.apk under the cache
		// directory.
		assertArrayEquals(apk, Files.readAllBytes(host.app.getCacheDir().toPath().resolve("updates/fenvoro-update.apk")));
		JSObject last = null;
		for (JSObject line : host.lines) if ("updateProgress".equals(line.getString("event"))) last = line.getJSObject("data");
		assertEquals(100, (int) last.getInteger("percent"));
		Intent install = shadowOf(host.app).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, install.getAction());
		// The installer gets a content URI from the app's file provider with read permission
		// granted, and reading that URI back yields the same bytes.
		assertEquals("content://com.fenvoro.app.fileprovider/updates/fenvoro-update.apk", install.getData().toString());
		assertEquals("application/vnd.android.package-archive", install.getType());
		assertTrue((install.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
		try (InputStream read = host.app.getContentResolver().openInputStream(install.getData())) {
			assertArrayEquals(apk, read.readAllBytes());
		}
		// HttpFiles sends an empty body with no content length, and the plugin rejects the
		// zero-byte file.
		assertTrue(download(HOST + "android/empty.apk").getJSObject("error").getString("message").endsWith("Downloaded file was empty"));
	}

	@Test
	public void withoutLeaveToInstallItOpensThatSettingAndRejects() {
		// When this app may not install packages, the download rejects and opens the
		// unknown-sources setting for this package.
		shadowOf(host.app.getPackageManager()).setCanRequestPackageInstalls(false);
		JSObject answer = download(HOST + "android/b54.apk");
		assertTrue(answer.getJSObject("error").getString("message").startsWith("Allow installing unknown apps"));
		Intent settings = shadowOf(host.app).getNextStartedActivity();
		assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, settings.getAction());
		assertEquals("package:com.fenvoro.app", settings.getData().toString());
	}
}
