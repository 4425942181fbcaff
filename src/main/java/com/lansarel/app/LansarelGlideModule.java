/*
 * Sets up Glide so that image URL loads go through an OkHttp client built from the app's shared
 * client. That client gets its own small dispatcher, short timeouts, no retry on connection
 * failure and a two-connection pool. Manifest parsing is off, so Glide takes its setup from this
 * annotated module and not from modules listed in the manifest.
 */
package com.lansarel.app;

import android.content.Context;

import androidx.annotation.NonNull;

import com.bumptech.glide.Glide;
import com.bumptech.glide.Registry;
import com.bumptech.glide.annotation.GlideModule;
import com.bumptech.glide.integration.okhttp3.OkHttpUrlLoader;
import com.bumptech.glide.load.model.GlideUrl;
import com.bumptech.glide.module.AppGlideModule;

import java.io.InputStream;
import java.util.concurrent.TimeUnit;

import okhttp3.ConnectionPool;
import okhttp3.Dispatcher;
import okhttp3.OkHttpClient;

/**
 * OkHttp для изображений: ограниченный параллелизм и короткий call timeout.
 */
@GlideModule
public final class LansarelGlideModule extends AppGlideModule {

    @Override
    public boolean isManifestParsingEnabled() {
        return false;
    }

    @Override
    public void registerComponents(@NonNull Context context, @NonNull Glide glide, @NonNull Registry registry) {
        // At most four image requests run at a time and only one per host. Further calls wait in
        // this dispatcher's queue.
        Dispatcher dispatcher = new Dispatcher();
        dispatcher.setMaxRequests(4);
        dispatcher.setMaxRequestsPerHost(1);
        // newBuilder keeps the shared client's other settings and overrides only those set here.
        // The 12-second call timeout limits the whole call, including connect, read and write.
        OkHttpClient client = LansarelApi.httpClient().newBuilder()
                .dispatcher(dispatcher)
                .connectTimeout(3, TimeUnit.SECONDS)
                .readTimeout(8, TimeUnit.SECONDS)
                .writeTimeout(8, TimeUnit.SECONDS)
                .callTimeout(12, TimeUnit.SECONDS)
                .retryOnConnectionFailure(false)
                .connectionPool(new ConnectionPool(2, 45, TimeUnit.SECONDS))
                .build();
        // Replaces Glide's default GlideUrl-to-InputStream loader with one backed by this client.
        registry.replace(GlideUrl.class, InputStream.class, new OkHttpUrlLoader.Factory(client));
    }
}
