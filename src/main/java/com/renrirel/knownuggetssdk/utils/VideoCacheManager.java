/*
 * Downloads videos ahead of time into one process-wide ExoPlayer SimpleCache, so a player reading
 * through the same cache can serve them from disk. getSimpleCache creates that cache lazily under
 * the app cache directory with least-recently-used eviction. prefetchVideo builds an HTTP source
 * and runs a CacheWriter through the cache on a background task.
 */
package com.renrirel.knownuggetssdk.utils;

import android.content.Context;
import android.net.Uri;

import com.google.android.exoplayer2.upstream.DataSpec;
import com.google.android.exoplayer2.upstream.DefaultHttpDataSource;
import com.google.android.exoplayer2.upstream.cache.CacheDataSource;
import com.google.android.exoplayer2.upstream.cache.CacheWriter;
import com.google.android.exoplayer2.upstream.cache.LeastRecentlyUsedCacheEvictor;
import com.google.android.exoplayer2.upstream.cache.SimpleCache;
import com.google.android.exoplayer2.util.Util;
import com.newrelic.agent.android.instrumentation.LogInstrumentation;

import java.io.File;

public abstract class VideoCacheManager {

    private static SimpleCache cache;

    /**
     * The first call fixes the directory, and later calls return the same instance whatever
     * cacheDir they pass; SimpleCache permits only one instance per folder. 2000 * 1024 * 1024 is
     * 2,097,152,000 bytes, which still fits in an int.
     */
    public static SimpleCache getSimpleCache(Context context, String cacheDir) {
        if (cache == null) {
            LogInstrumentation.d("simplecache", "instance created");
            LeastRecentlyUsedCacheEvictor toe = new LeastRecentlyUsedCacheEvictor(2000 * 1024 * 1024);
            cache = new SimpleCache(new File(context.getCacheDir(), cacheDir), toe, new com.google.android.exoplayer2.database.ExoDatabaseProvider(context));
        }
        return cache;
    }

    public static void prefetchVideo(String videoUrl, Context context, String cacheDir) {



        // A DataSpec without a length asks for the whole resource.
        final DataSpec dataSpec = new DataSpec(Uri.parse(videoUrl));
        // Uses 10-second connect and read timeouts and follows redirects between http and https.
        final DefaultHttpDataSource.Factory httpDataSourceFactory = new DefaultHttpDataSource.Factory()
                .setUserAgent(Util.getUserAgent(context, "KnowNuggetsSDK"))
                .setConnectTimeoutMs(10000)
                .setReadTimeoutMs(10000)
                .setAllowCrossProtocolRedirects(true);
        // The method returns at once. The download runs on the bolts background executor, and
        // failures are only printed, so the caller gets no result or error.
        bolts.Task.callInBackground(() -> {
            try {
                CacheDataSource.Factory dataSourceFactory = new CacheDataSource.Factory()
                        .setCache(getSimpleCache(context, cacheDir))
                        .setUpstreamDataSourceFactory(httpDataSourceFactory)
                        .setFlags(CacheDataSource.FLAG_IGNORE_CACHE_ON_ERROR);
                // Perform the caching
                CacheWriter cacheDataSource = new CacheWriter(dataSourceFactory.createDataSource(), dataSpec, null, null);
                // Blocks the background task until the whole resource is cached or an exception
                // ends it. The null arguments leave the buffer to CacheWriter and report no
                // progress.
                cacheDataSource.cache();
            } catch (Exception e) {
                e.printStackTrace();
            }
            return null;
        });
    }
}
