/*
 * Checks the app's core rules against fixed inputs: relative date texts, phone-number checks, the
 * JSON helpers, the sign-in state SPManager keeps, API calls with and without a token, and
 * navigation driven by event-bus posts. The plain JUnit class calls pure functions directly. The
 * Robolectric class first touches TestServer.server, so the base URL property is set before
 * HttpClient is first used. It then signs in through signIn, which stores a token the server
 * issued. Screens the tests start are destroyed at the end, and the last test shows that a
 * destroyed screen no longer reacts to posts.
 */
package com.brilelia.sspaiandroid

import com.brilelia.sspaiandroid.activities.LoginActivity
import com.brilelia.sspaiandroid.activities.MainTabActivity
import com.brilelia.sspaiandroid.event.LoginActivityPresentEvent
import com.brilelia.sspaiandroid.event.RegisterFinishEvent
import com.brilelia.sspaiandroid.models.Topic
import com.brilelia.sspaiandroid.models.toJSONString
import com.brilelia.sspaiandroid.models.toTopic
import com.brilelia.sspaiandroid.services.SPManager
import com.brilelia.sspaiandroid.services.network.HttpClient
import com.brilelia.sspaiandroid.utils.RelativeDateFormat
import com.brilelia.sspaiandroid.utils.dateFormate
import com.brilelia.sspaiandroid.utils.isAllNum
import com.brilelia.sspaiandroid.utils.isUserLogin
import com.brilelia.sspaiandroid.utils.isValidPhoneNum
import com.brilelia.sspaiandroid.utils.loginUserId
import org.greenrobot.eventbus.EventBus
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import java.text.SimpleDateFormat
import java.util.Date

/** The core rules that need no Android. */
class CoreRulesTest {

    @Test
    fun relativeDateTextsForEachBranch() {
        // Each offset is subtracted from the current time, so each expected text names the branch
        // it should reach. For example, 5 * minute is 300000 ms, which gives the minutes text.
        fun ago(ms: Long) = RelativeDateFormat.format(Date(System.currentTimeMillis() - ms))
        val minute = 60_000L
        assertEquals("10秒前", ago(10_000))
        assertEquals("5分钟前", ago(5 * minute))
        assertEquals("3小时前", ago(3 * 60 * minute))
        // 30 hours (108000000 ms) gives the yesterday text. 60 hours is 2.5 days and gives "2天前",
        // so the fraction of a day is dropped.
        assertEquals("昨天", ago(30 * 60 * minute))
        assertEquals("2天前", ago(60 * 60 * minute))
        // A date far in the past is shown as an absolute year, month and day rather than a
        // relative text.
        assertEquals("2013年11月11日", RelativeDateFormat.format(SimpleDateFormat("yyyy-MM-dd").parse("2013-11-11")))
        // Seconds since the epoch, as the API sends them (beyond Int range once multiplied).
        assertEquals("5分钟前", (System.currentTimeMillis() / 1000 - 300).toInt().dateFormate())
    }

    @Test
    fun phoneNumberChecks() {
        // The only accepted form here is 11 digits starting with 13. A second digit of 2 fails,
        // and so do 10 or 12 digits.
        assertTrue("13800000001".isValidPhoneNum())
        assertFalse("12800000001".isValidPhoneNum())
        assertFalse("1380000000".isValidPhoneNum())
        assertFalse("138000000012".isValidPhoneNum())
        // isAllNum only asks for digits. A leading '+' fails, and the empty string fails as well.
        assertTrue("85291234567".isAllNum())
        assertFalse("+85291234".isAllNum())
        assertFalse("".isAllNum())
    }
}

/** The core rules that need Android (the JSON helpers build on SSPClient's Retrofit) or the stand-in server. */
@RunWith(RobolectricTestRunner::class)
class CoreRulesAndroidTest {

    @Before
    fun startServer() {
        // Reading the lazy property starts the server once per JVM and sets api.base.url before
        // HttpClient reads it.
        TestServer.server
    }

    @Test
    fun jsonHelpersRoundTripAndReadNothingAsNull() {
        val topic = Topic(7, "效率", "b.png", "intro", 1700000000, "12", true, 3, 4, listOf("a", "b"))
        // The Topic goes through toJSONString and back, and assertEquals compares the result with
        // the original through Topic's equals.
        assertEquals(topic, topic.toJSONString().toTopic())
        // A null string and an empty string both read as null instead of throwing.
        assertNull((null as String?).toTopic())
        assertNull("".toTopic())
        // a boolean the server sends as a number
        assertTrue("{\"id\":7,\"favorited\":1}".toTopic()!!.favorited)
    }

    @Test
    fun loginStateAcrossLogout() {
        // signIn(2) has the server issue a token for user 2 and stores the id and token through
        // SPManager.login.
        signIn(2)
        assertTrue(SPManager.isLogin())
        assertEquals(2, SPManager.getCurrentId())
        assertTrue(SPManager.getCurrentToken().isNotEmpty())
        assertTrue(isUserLogin())

        // After logout the token reads as the empty string, and loginUserId falls back to 0.
        SPManager.logout()
        assertFalse(SPManager.isLogin())
        assertEquals("", SPManager.getCurrentToken())
        assertFalse(isUserLogin())
        assertEquals(0, loginUserId())
    }

    @Test
    fun apiCallParsedWithTokenAndErrorToastWithout() {
        val main = Robolectric.buildActivity(MainTabActivity::class.java).setup()
        signIn(2)
        // blockingFirst waits for the first response. With user 2's token the server returns no
        // error and a list that holds coupon 2.
        val mine = HttpClient.api.fetchCoupons().blockingFirst()
        assertEquals(0, mine.error)
        assertTrue(mine.data.any { it.couponId == 2 })

        SPManager.logout()
        val anonymous = HttpClient.api.fetchCoupons().blockingFirst()
        // Without a token the server answers with an error. verify then skips its block and the
        // app shows the "请先登录" toast instead.
        anonymous.verify { fail("verify ran its block on an error") }
        assertEquals("请先登录", ShadowToast.getTextOfLatestToast())
        // The main screen is destroyed so it does not outlive this test.
        main.pause().stop().destroy()
    }

    @Test
    fun eventsReachALivingActivityOnlyAndModalsSlide() {
        val controller = Robolectric.buildActivity(MainTabActivity::class.java).setup()
        val main = controller.get()
        // While the main screen lives, this post starts LoginActivity with the slide-up enter
        // animation and the fade-out exit animation.
        EventBus.getDefault().post(LoginActivityPresentEvent())
        val next = shadowOf(main).nextStartedActivity
        assertEquals(LoginActivity::class.java.name, next.component?.className)
        assertEquals(R.anim.slide_in_up, shadowOf(main).pendingTransitionEnterAnimationResourceId)
        assertEquals(R.anim.anim_fadeout, shadowOf(main).pendingTransitionExitAnimationResourceId)

        val login = Robolectric.buildActivity(LoginActivity::class.java, next).setup().get()
        // RegisterFinishEvent finishes the sign-in screen, which slides down on exit.
        EventBus.getDefault().post(RegisterFinishEvent())
        assertTrue(login.isFinishing)
        assertEquals(R.anim.anim_none, shadowOf(login).pendingTransitionEnterAnimationResourceId)
        assertEquals(R.anim.slide_out_down, shadowOf(login).pendingTransitionExitAnimationResourceId)

        controller.pause().stop().destroy()
        // After the destroy the main screen no longer hears the event, so nothing is started.
        EventBus.getDefault().post(LoginActivityPresentEvent())
        assertNull(shadowOf(main).nextStartedActivity)
    }
}
