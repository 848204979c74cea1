package com.brilelia.sspaiandroid

import android.app.Application
import android.content.Context
import cn.jiguang.share.android.api.JShareInterface
import cn.jpush.android.api.JPushInterface
import com.brilelia.sspaiandroid.services.SPManager
import com.brilelia.sspaiandroid.utils.ImageLoader
import com.github.piasy.biv.BigImageViewer
import com.github.piasy.biv.loader.okhttp.OkHttpImageLoader

/**
 * Sets up what the screens expect before the first one opens: the shared context, SPManager,
 * Fresco, the big image viewer's loader, JPush and JShare.
 */
class SSPApplication : Application() {

    companion object {
        @JvmField
        var context: Context? = null

        @JvmStatic
        fun getContext(): Context? = context
    }

    override fun onCreate() {
        super.onCreate()
        context = applicationContext
        SPManager.initial(this)
        ImageLoader(this).initialize()
        BigImageViewer.initialize(OkHttpImageLoader.with(this))
        JPushInterface.init(this)
        JShareInterface.init(this)
    }
}
