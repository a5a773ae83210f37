/*
 * Receives a copy of the decoded PCM stream from a tee audio processor and turns it into 64 band
 * levels for the web visualizer. handleBuffer downmixes each frame to mono into a 512-sample
 * window. Once the window is full, and at most about every 33 ms, emitBands applies a Hann window
 * and correlates the samples with precomputed cosine and sine tables, one per band. It then posts
 * levels clamped to 0..1 through PlaybackPlugin as a visualizer event. flush records the stream
 * format and restarts the window; setEnabled gates the whole path.
 */
package com.fenvoro.app;

import androidx.media3.common.C;
import androidx.media3.common.util.UnstableApi;
import androidx.media3.exoplayer.audio.TeeAudioProcessor;

import com.getcapacitor.JSArray;
import com.getcapacitor.JSObject;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

import org.json.JSONException;

@UnstableApi
final class NativeSpectrumSink implements TeeAudioProcessor.AudioBufferSink {
	private static final int WINDOW_SIZE = 512;
	private static final int BAND_COUNT = 64;

	/* Minimum interval between emitted frames (about 30 per second). */
	private static final long FRAME_INTERVAL_NS = 33_000_000L;

	/** Perceptual exponent applied to band magnitudes. */
	private static final double SHAPING = 0.68;

	private final float[] window = new float[WINDOW_SIZE];
	private final float[] hann = new float[WINDOW_SIZE];
	/**
	 * Indexed [band][sample]; built on the first emit and kept until the sample rate differs from
	 * tableSampleRate.
	 */
	private float[][] cosTable = null;
	private float[][] sinTable = null;
	private int tableSampleRate = 0;
	private int sampleRate = 44_100;
	private int channelCount = 2;
	private int encoding = C.ENCODING_PCM_16BIT;
	private int windowPosition = 0;
	private long lastEmitNs = 0L;
	/**
	 * volatile because setEnabled is not synchronized and can run on a different thread from
	 * handleBuffer.
	 */
	private volatile boolean enabled = false;

	void setEnabled(boolean enabled) {
		this.enabled = enabled;
		if (!enabled) windowPosition = 0;
	}

	@Override
	public synchronized void flush(int sampleRate, int channelCount, int encoding) {
		this.sampleRate = Math.max(1, sampleRate);
		this.channelCount = Math.max(1, channelCount);
		this.encoding = encoding;
		this.windowPosition = 0;
	}

	@Override
	public synchronized void handleBuffer(ByteBuffer input) {
		if (!enabled || input == null || !input.hasRemaining()) return;

		// A read-only view in native byte order leaves the caller's buffer position untouched for
		// the rest of the audio pipeline.
		ByteBuffer buffer = input.asReadOnlyBuffer().order(ByteOrder.nativeOrder());
		while (buffer.hasRemaining() && windowPosition < WINDOW_SIZE) {
			float sum = 0f;
			int used = 0;
			for (int channel = 0; channel < channelCount; channel++) {
				// Only float and 16-bit PCM are read; any other encoding, or a frame cut off at
				// the buffer end, discards the rest of this buffer.
				if (encoding == C.ENCODING_PCM_FLOAT && buffer.remaining() >= 4) {
					sum += buffer.getFloat();
					used++;
				} else if (encoding == C.ENCODING_PCM_16BIT && buffer.remaining() >= 2) {
					// Scales 16-bit samples to about -1..1, so 16384 becomes 0.5.
					sum += buffer.getShort() / 32768f;
					used++;
				} else {
					buffer.position(buffer.limit());
					break;
				}
			}
			if (used > 0) window[windowPosition++] = sum / used;
		}

		long now = System.nanoTime();
		// A full window that arrives before the frame interval has passed is dropped and filling
		// restarts, so stale samples never queue up.
		if (windowPosition == WINDOW_SIZE && now - lastEmitNs >= FRAME_INTERVAL_NS) {
			lastEmitNs = now;
			emitBands();
			windowPosition = 0;
		} else if (windowPosition == WINDOW_SIZE) {
			windowPosition = 0;
		}
	}

	/**
	 * Populate the Hann window plus per-band cosine and sine tables for
	 * the current sample rate. Rebuilt only when sampleRate changes.
	 */
	private void buildTables() {
		if (cosTable != null && tableSampleRate == sampleRate) return;
		for (int i = 0; i < WINDOW_SIZE; i++) {
			hann[i] = (float) (0.5D - 0.5D * Math.cos((2D * Math.PI * i) / (WINDOW_SIZE - 1D)));
		}
		float[][] cos = new float[BAND_COUNT][WINDOW_SIZE];
		float[][] sin = new float[BAND_COUNT][WINDOW_SIZE];
		double minFrequency = 35D;
		double maxFrequency = 16_000D;
		for (int band = 0; band < BAND_COUNT; band++) {
			double ratio = band / (double) (BAND_COUNT - 1);
			// Bands are spaced geometrically from 35 Hz (band 0) to 16 kHz (band 63), each about
			// 10% above the last; centers above half the sample rate are capped, e.g. at 11,025 Hz
			// for a 22,050 Hz stream.
			double frequency = minFrequency * Math.pow(maxFrequency / minFrequency, ratio);
			frequency = Math.min(frequency, sampleRate / 2D);
			for (int i = 0; i < WINDOW_SIZE; i++) {
				double phase = (2D * Math.PI * frequency * i) / sampleRate;
				cos[band][i] = (float) Math.cos(phase);
				sin[band][i] = (float) Math.sin(phase);
			}
		}
		cosTable = cos;
		sinTable = sin;
		tableSampleRate = sampleRate;
	}

	private void emitBands() {
		// Tables are built lazily on first emit and after every sampleRate change.
		buildTables();
		JSArray bands = new JSArray();
		for (int band = 0; band < BAND_COUNT; band++) {
			float[] cos = cosTable[band];
			float[] sin = sinTable[band];
			double real = 0;
			double imaginary = 0;
			for (int i = 0; i < WINDOW_SIZE; i++) {
				float sample = window[i] * hann[i];
				real += cos[i] * sample;
				imaginary -= sin[i] * sample;
			}
			double magnitude = Math.sqrt(real * real + imaginary * imaginary) / (WINDOW_SIZE * 0.105D);
			double shaped = Math.pow(Math.max(0D, magnitude), SHAPING);
			try {
				// Levels are clamped to 0..1, so the visualizer always gets a fixed range.
				bands.put(Math.max(0D, Math.min(1D, shaped)));
			} catch (JSONException ignored) {
				// If a value cannot be added, the whole frame is skipped rather than sent
				// incomplete.
				return;
			}
		}
		JSObject payload = new JSObject();
		payload.put("bands", bands);
		PlaybackPlugin.emitNativeEvent("visualizer", payload);
	}
}
