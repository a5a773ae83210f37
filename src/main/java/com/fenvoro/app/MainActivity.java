/*
 * Hosts the Capacitor bridge, registering both native plugins before super.onCreate builds it.
 */
package com.fenvoro.app;

import android.os.Bundle;

import com.getcapacitor.BridgeActivity;

public class MainActivity extends BridgeActivity {
	@Override
	public void onCreate(Bundle savedInstanceState) {
		registerPlugin(PlaybackPlugin.class);
		registerPlugin(AppUpdatePlugin.class);
		super.onCreate(savedInstanceState);
	}
}
