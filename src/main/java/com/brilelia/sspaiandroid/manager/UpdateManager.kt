package com.brilelia.sspaiandroid.manager

import android.app.Activity
import android.content.Intent
import android.net.Uri
import com.brilelia.sspaiandroid.SSPApplication
import com.brilelia.sspaiandroid.services.network.HttpClient
import com.brilelia.sspaiandroid.utils.SystemUtil
import com.brilelia.sspaiandroid.utils.observeOnMain
import com.brilelia.sspaiandroid.utils.subscribeOnIO
import com.brilelia.sspaiandroid.utils.subscribeSafely
import org.greenrobot.eventbus.EventBus

/**
 * 检查更新
 */
object UpdateManager {

    /**
     * Asks the server about this app's version; an UpgradeEvent comes back only when a newer one
     * exists, and it is posted to the event bus.
     */
    fun check() {
        val version = SSPApplication.context?.let { SystemUtil.getAppVersionName(it) } ?: ""
        HttpClient.api.checkUpdate(version)
                .subscribeOnIO()
                .observeOnMain()
                .subscribeSafely { result ->
                    result.data?.let { EventBus.getDefault().post(it) }
                }
    }

    /**
     * Opens this app's page in the store.
     */
    fun openMarket(activity: Activity) {
        activity.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + activity.packageName)))
    }
}
