/*
 * Builds the data-source factories used for audio playback. A process-wide disk cache of up to 256
 * MiB in cache/media-audio, evicting least-recently-used data, sits over an HTTP source with
 * 8-second timeouts that follows cross-protocol redirects. If the cache cannot be opened, playback
 * streams straight from HTTP instead.
 */
package com.fenvoro.app;

import android.content.Context;
import android.util.Log;

import androidx.media3.common.util.UnstableApi;
import androidx.media3.database.StandaloneDatabaseProvider;
import androidx.media3.datasource.DataSource;
import androidx.media3.datasource.DefaultDataSource;
import androidx.media3.datasource.DefaultHttpDataSource;
import androidx.media3.datasource.cache.CacheDataSource;
import androidx.media3.datasource.cache.LeastRecentlyUsedCacheEvictor;
import androidx.media3.datasource.cache.SimpleCache;

import java.io.File;

@UnstableApi
final class MediaCacheProvider {
	private static final String TAG = "FenvoRoCache";
	private static final long MAX_CACHE_BYTES = 256L * 1024L * 1024L;
	private static final int CONNECT_TIMEOUT_MS = 8_000;
	private static final int READ_TIMEOUT_MS = 8_000;
	/**
	 * Held statically because a second SimpleCache on the same folder fails; getCache is
	 * synchronized so concurrent first calls create only one.
	 */
	private static SimpleCache cache;

	private MediaCacheProvider() {
	}

	static synchronized SimpleCache getCache(Context context) {
		// A failed creation leaves cache null, so each later call tries again.
		if (cache != null) return cache;
		try {
			File cacheDirectory = new File(context.getCacheDir(), "media-audio");
			cache = new SimpleCache(
				cacheDirectory,
				new LeastRecentlyUsedCacheEvictor(MAX_CACHE_BYTES),
				new StandaloneDatabaseProvider(context)
			);
		} catch (RuntimeException error) {
			Log.w(TAG, "Audio cache unavailable, streaming without cache", error);
			cache = null;
		}
		return cache;
	}

	static DataSource.Factory createUpstreamFactory() {
		return new DefaultHttpDataSource.Factory()
			.setAllowCrossProtocolRedirects(true)
			.setConnectTimeoutMs(CONNECT_TIMEOUT_MS)
			.setReadTimeoutMs(READ_TIMEOUT_MS);
	}

	static DataSource.Factory createDataSourceFactory(Context context) {
		DataSource.Factory httpFactory = createUpstreamFactory();
		SimpleCache mediaCache = getCache(context);
		// With this flag, a cache read error sends the rest of that request to the network instead
		// of failing it.
		DataSource.Factory upstreamFactory = mediaCache == null
			? httpFactory
			: new CacheDataSource.Factory()
				.setCache(mediaCache)
				.setUpstreamDataSourceFactory(httpFactory)
				.setFlags(CacheDataSource.FLAG_IGNORE_CACHE_ON_ERROR);
		return new DefaultDataSource.Factory(context, upstreamFactory);
	}
}
