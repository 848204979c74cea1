package com.brilelia.sspaiandroid.utils

import android.graphics.drawable.Animatable

import com.facebook.drawee.backends.pipeline.Fresco
import com.facebook.drawee.controller.BaseControllerListener
import com.facebook.drawee.generic.GenericDraweeHierarchy
import com.facebook.drawee.view.DraweeView
import com.facebook.imagepipeline.image.ImageInfo

fun DraweeView<GenericDraweeHierarchy>.loadUrlAndChangeRatio(url: String) {
    loadUrl(url) { _, imageInfo, _ ->
        imageInfo?.apply {
            // 1f forces float division: 800 x 600 gives 1.333, not 1.
            aspectRatio = 1f * width / height
        }
    }
}

fun DraweeView<GenericDraweeHierarchy>.loadUrl(url: String?, callback: ((String?, ImageInfo?, Animatable?) -> Unit)? = null) {
    val builder = Fresco.newDraweeControllerBuilder()
            .setOldController(controller)
            .setAutoPlayAnimations(true)
            .setUri(url)
    // A listener is added only when a callback is given; it fires once the final image is set.
    callback?.let {
        builder.setControllerListener(object : BaseControllerListener<ImageInfo>() {
            override fun onFinalImageSet(id: String?, imageInfo: ImageInfo?, animatable: Animatable?) {
                it.invoke(id, imageInfo, animatable)
            }
        }).build()
    }
    controller = builder.build()
}
