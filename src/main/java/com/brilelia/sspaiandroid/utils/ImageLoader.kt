/*
 * Sets up Fresco with disk caches capped by free space, and adds DraweeView helpers that load a
 * URL. initialize must run before either helper, because the helpers take their controller builder
 * from Fresco. loadUrlAndChangeRatio goes through loadUrl and sizes the view once the final image
 * is known.
 */
package com.brilelia.sspaiandroid.utils

import android.content.Context
import android.graphics.drawable.Animatable

import com.facebook.cache.disk.DiskCacheConfig
import com.facebook.drawee.backends.pipeline.Fresco
import com.facebook.drawee.controller.BaseControllerListener
import com.facebook.drawee.generic.GenericDraweeHierarchy
import com.facebook.drawee.view.DraweeView
import com.facebook.imagepipeline.core.ImagePipelineConfig
import com.facebook.imagepipeline.image.ImageInfo

/**
 * Fresco 图片加载初始化显示
 */
class ImageLoader(val mContext: Context) {

    companion object {
        /**
         * Sizes are in bytes: 128 MiB, 512 MiB and 1 GiB. 1024 * 1024 * 1024 = 1073741824 still
         * fits in an Int.
         */
        private var MAX_DISK_CACHE_VERY_LOW_SIZE = 128 * 1024 * 1024
        private var MAX_DISK_CACHE_LOW_SIZE = 512 * 1024 * 1024
        private var MAX_DISK_CACHE_SIZE = 1024 * 1024 * 1024
        private val IMAGE_PIPELINE_CACHE_DIR = StorageUtil.getFrescoCacheDir()
    }

    fun initialize() {
        Fresco.initialize(mContext, buildImagePipelineConfig())
    }

    fun buildImagePipelineConfig(): ImagePipelineConfig {
        val config = DiskCacheConfig.newBuilder(mContext)
                .setBaseDirectoryName(IMAGE_PIPELINE_CACHE_DIR)
                .setMaxCacheSize(MAX_DISK_CACHE_SIZE.toLong())
                .setMaxCacheSizeOnLowDiskSpace(MAX_DISK_CACHE_LOW_SIZE.toLong())
                .setMaxCacheSizeOnVeryLowDiskSpace(MAX_DISK_CACHE_VERY_LOW_SIZE.toLong())
                .build()
        // The same disk cache config serves both the main cache and the small-image cache.
        return ImagePipelineConfig.newBuilder(mContext)
                .setMainDiskCacheConfig(config)
                .setSmallImageDiskCacheConfig(config)
                .build()
    }
}

fun DraweeView<GenericDraweeHierarchy>.loadUrlAndChangeRatio(url: String) {
    loadUrl(url) { _, imageInfo, _ ->
        imageInfo?.apply {
            // aspectRatio is the DraweeView's property, since ImageInfo has none. The 1f forces
            // float division, so 800 by 600 gives about 1.333.
            aspectRatio = 1f * width / height
        }
    }
}

fun DraweeView<GenericDraweeHierarchy>.loadUrl(url: String?, callback: ((String?, ImageInfo?, Animatable?) -> Unit)? = null) {
    // Passing the current controller lets Fresco reuse it when the view is recycled.
    val builder = Fresco.newDraweeControllerBuilder()
            .setOldController(controller)
            .setAutoPlayAnimations(true)
            .setUri(url)
    callback?.let {
        builder.setControllerListener(object : BaseControllerListener<ImageInfo>() {
            // The callback runs only when the final image is set, not for intermediate results or
            // failures.
            override fun onFinalImageSet(id: String?, imageInfo: ImageInfo?, animatable: Animatable?) {
                it.invoke(id, imageInfo, animatable)
            }
        }).build()
    }
    controller = builder.build()
}
