/*
 * Configures Glide for the whole app, and is found through the @GlideModule annotation rather than
 * the manifest. It caps the image memory cache at the smaller of Glide's calculated size and half
 * the max heap. It also routes GlideUrl loads through the OkHttp client returned by OkHttpFactory.
 */
package com.velrito.qchat.common.impl

import android.content.Context
import com.bumptech.glide.Glide
import com.bumptech.glide.GlideBuilder
import com.bumptech.glide.Registry
import com.bumptech.glide.annotation.GlideModule
import com.bumptech.glide.integration.okhttp3.OkHttpUrlLoader
import com.bumptech.glide.load.engine.cache.LruResourceCache
import com.bumptech.glide.load.engine.cache.MemorySizeCalculator
import com.bumptech.glide.load.model.GlideUrl
import com.bumptech.glide.module.AppGlideModule
import com.velrito.qchat.network.OkHttpFactory
import java.io.InputStream

@GlideModule
class QChatGlideModule : AppGlideModule() {

    override fun applyOptions(context: Context, builder: GlideBuilder) {
        val calculatedCacheSize = MemorySizeCalculator.Builder(context).build().memoryCacheSize.toLong()
        // If Glide calculates 40 MB and the cap is 128 MB, the cache gets 40 MB; with a calculated
        // 200 MB it gets 128 MB.
        builder.setMemoryCache(LruResourceCache(minOf(MAX_MEMORY_CACHE_SIZE, calculatedCacheSize)))
        super.applyOptions(context, builder)
    }

    override fun registerComponents(context: Context, glide: Glide, registry: Registry) {
        // replace, not append, so GlideUrl loads stop using Glide's default HTTP loader and go
        // through OkHttp instead.
        registry.replace(GlideUrl::class.java, InputStream::class.java, OkHttpUrlLoader.Factory(OkHttpFactory.get()))
    }

    /**
     * Turning this off skips scanning the manifest for older-style Glide modules.
     */
    override fun isManifestParsingEnabled(): Boolean = false

    companion object {

        /**
         * Read once when the companion initializes; it is the heap limit the VM will try to use.
         */
        private val MAX_HEAP_SIZE = Runtime.getRuntime().maxMemory()

        /**
         * Half the max heap, in bytes: with a 256 MB heap the image memory cache is at most
         * 128 MB, and never more than Glide's own calculated size.
         */
        private val MAX_MEMORY_CACHE_SIZE = MAX_HEAP_SIZE / 2

    }
}
