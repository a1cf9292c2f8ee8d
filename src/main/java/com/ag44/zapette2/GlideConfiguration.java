/*
 * Configures the app's Glide instance through an annotated module that Glide picks up at startup.
 * Bitmaps default to RGB_565, two bytes per pixel with no alpha instead of four, the disk cache
 * lives in the app's internal cache directory with a size cap, and network URLs are fetched
 * through an OkHttp client.
 */
package com.ag44.zapette2;

import android.content.Context;

import com.bumptech.glide.Glide;
import com.bumptech.glide.GlideBuilder;
import com.bumptech.glide.Registry;
import com.bumptech.glide.integration.okhttp3.OkHttpUrlLoader;
import com.bumptech.glide.load.DecodeFormat;
import com.bumptech.glide.load.engine.cache.InternalCacheDiskCacheFactory;
import com.bumptech.glide.load.model.GlideUrl;
import com.bumptech.glide.module.AppGlideModule;
import com.bumptech.glide.request.RequestOptions;

import java.io.InputStream;

import okhttp3.OkHttpClient;

@com.bumptech.glide.annotation.GlideModule
public class GlideConfiguration extends AppGlideModule {

    @Override
    public void applyOptions(Context context, GlideBuilder builder) {

        builder.setDefaultRequestOptions(new RequestOptions().format(DecodeFormat.PREFER_RGB_565));

        // 20485760 bytes is about 19.5 MiB; once reached, Glide's disk cache evicts older entries.
        int myCacheSize = 20485760;
        builder.setDiskCache( new InternalCacheDiskCacheFactory(context, myCacheSize));
    }

    @Override
    public void registerComponents(Context context, Glide glide, Registry registry) {
        OkHttpClient client = new OkHttpClient();
        // replace swaps Glide's default network loader for GlideUrl to InputStream, so every URL
        // request from Glide goes through this OkHttp client.
        registry.replace(GlideUrl.class, InputStream.class, new OkHttpUrlLoader.Factory(client));
    }

    @Override
    public int hashCode() {
        return super.hashCode();
    }
}
