package com.fenvoro.app;

import static org.robolectric.Shadows.shadowOf;

import com.getcapacitor.JSArray;
import com.getcapacitor.JSObject;

import java.nio.file.Files;
import java.nio.file.Paths;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The start: runs the app under Robolectric and plays the page with the calls in the JSON file named by -Dcalls
 * ([{pluginId, methodName, options}]), printing each result, rejection and event as one line.
 * Not a test: run it with mvn test -Dtest=Launcher -Dcalls=FILE.
 */
@RunWith(RobolectricTestRunner.class)
public class Launcher {
	@Test
	public void start() throws Exception {
		JSArray calls = new JSArray(new String(Files.readAllBytes(Paths.get(System.getProperty("calls")))));
		Host host = new Host();
		// The user has allowed this app to install unknown apps in Android's settings.
		shadowOf(host.app.getPackageManager()).setCanRequestPackageInstalls(true);
		int printed = 0;
		for (int i = 0; i < calls.length(); i++) {
			JSONObject call = calls.getJSONObject(i);
			JSONObject options = call.optJSONObject("options");
			host.answer(host.call(call.getString("pluginId"), call.getString("methodName"),
				options == null ? new JSObject() : JSObject.fromJSONObject(options)));
			host.run(1500);
			for (; printed < host.lines.size(); printed++) {
				JSObject line = host.lines.get(printed);
				if (!"addListener".equals(line.getString("methodName"))) System.out.println(line);
			}
		}
	}
}
