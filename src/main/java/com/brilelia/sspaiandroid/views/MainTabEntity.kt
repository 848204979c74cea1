/*
 * Wraps a title and two icon resource ids as a CustomTabEntity for the tab layout library, which
 * reads them for each tab.
 */
package com.brilelia.sspaiandroid.views

import com.flyco.tablayout.listener.CustomTabEntity

/**
 * 实现CustomTabEntity
 */
class MainTabEntity(
    var title: String?, val defaultImageResouce: Int, val selectImageResorce: Int
) : CustomTabEntity {
    override fun getTabUnselectedIcon(): Int {
        return defaultImageResouce
    }

    override fun getTabSelectedIcon(): Int {
        return selectImageResorce
    }

    override fun getTabTitle(): String? {
        return title
    }
}
