/*
 * Runs the launch path under Robolectric with native graphics. The splash screen must hand over to
 * the tab screen and finish. The tab screen must then show its four tab labels and fill its list
 * from the test server. The list fills asynchronously, so the later checks poll with waitUntil.
 */
package com.brilelia.sspaiandroid.activities

import android.support.v7.widget.RecyclerView
import com.brilelia.sspaiandroid.R
import com.brilelia.sspaiandroid.TestServer
import com.brilelia.sspaiandroid.texts
import com.brilelia.sspaiandroid.waitUntil
import com.facebook.drawee.view.SimpleDraweeView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class StartTest {

    @Before
    fun startServer() {
        // Read only to touch TestServer before any activity is built.
        TestServer.server
    }

    @Test
    fun launcherHandsOnToTheTabsWithTheIndexFromTheServer() {
        val splash = Robolectric.buildActivity(SplashActivity::class.java).setup().get()
        val next = shadowOf(splash).nextStartedActivity
        assertEquals(MainTabActivity::class.java.name, next.component?.className)
        assertTrue(splash.isFinishing)

        // Built from the intent the splash started, so the tab screen receives whatever the splash
        // put in it.
        val main = Robolectric.buildActivity(MainTabActivity::class.java, next).setup().get()
        val tabTexts = texts(main.findViewById(R.id.mainTab))
        assertEquals(listOf("首页", "发现", "信息", "我的"), tabTexts)

        val list = main.findViewById<RecyclerView>(R.id.recycler_view)
        waitUntil { (list.adapter?.itemCount ?: 0) >= 10 }
        waitUntil { texts(list).contains("旅行打包清单") }
        // the banner shows the image that the server's data names
        waitUntil { list.findViewById<SimpleDraweeView>(R.id.draweeViewAdvertisement)?.hierarchy?.hasImage() == true }
    }
}
