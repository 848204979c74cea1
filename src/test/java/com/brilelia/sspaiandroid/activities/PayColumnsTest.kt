/*
 * Robolectric tests drive the paid-column screens against the shared TestServer: the column list,
 * the detail page, buying with a coupon, the coupon lists, receiving coupons and gifts, a column's
 * article list, search inside a column and its push setting. Each test builds activities with
 * Robolectric, acts on their views, then polls with waitUntil until asynchronous server replies
 * reach the views. Failures are switched on by adding a "METHOD path" string to
 * TestServer.server.failing and removed in a finally block, so later requests and tests see a
 * working server. Pingpp.testPayResult is the only payment state set here, and the @After hook
 * clears it.
 */
package com.brilelia.sspaiandroid.activities

import android.arch.lifecycle.ViewModelProviders
import android.content.Intent
import android.support.v4.widget.SwipeRefreshLayout
import android.support.v7.widget.RecyclerView
import com.malinskiy.superrecyclerview.SuperRecyclerView
import android.view.View
import android.webkit.WebView
import android.widget.Button
import android.widget.TextView
import com.brilelia.sspaiandroid.R
import com.brilelia.sspaiandroid.TestServer
import com.brilelia.sspaiandroid.activities.Index.AllPayColumnActivity
import com.brilelia.sspaiandroid.activities.Index.PayColumnDetailActivity
import com.brilelia.sspaiandroid.activities.Index.PayColumnSearchActivity
import com.brilelia.sspaiandroid.activities.Index.PurchasedPayColumnsActivity
import com.brilelia.sspaiandroid.signIn
import com.brilelia.sspaiandroid.started
import com.brilelia.sspaiandroid.texts
import com.brilelia.sspaiandroid.ui.viewmodels.CouponViewModel
import com.brilelia.sspaiandroid.waitUntil
import com.pingplusplus.android.Pingpp
import org.junit.After
import server.SArticle
import server.SSeries
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class PayColumnsTest {

    @Before
    fun startServer() {
        // Reading the property is the whole setup: whatever it does to make the server exist
        // happens before any activity is built.
        TestServer.server
    }

    @After
    fun resetPayment() {
        // One test sets this to "success"; clearing it after every test keeps the next test from
        // starting with a payment that succeeds.
        Pingpp.testPayResult = null
    }

    /**
     * Builds the detail screen for a column passed under "column_id" and runs it through setup
     * (create, start, resume) before returning it.
     */
    private fun detail(id: Int) = Robolectric.buildActivity(PayColumnDetailActivity::class.java,
            Intent().putExtra("column_id", id)).setup().get()

    @Test
    fun allPayColumnsListOpensADetail() {
        Robolectric.buildActivity(MainTabActivity::class.java).setup()
        val activity = Robolectric.buildActivity(AllPayColumnActivity::class.java).setup().get()
        val list = activity.findViewById<SuperRecyclerView>(R.id.allPayColumnsRecyclerView).recyclerView
        // The list fills asynchronously, so both titles must appear before the first child can be
        // tapped; that first row is expected to be column 201.
        waitUntil { texts(list).contains("笔记方法论") && texts(list).contains("手机摄影课") }
        list.getChildAt(0).performClick()
        assertEquals(201, started(activity, PayColumnDetailActivity::class.java).getIntExtra("column_id", 0))
    }

    @Test
    fun detailShowsTheColumnAndAsksASignedOutUserToSignIn() {
        val activity = detail(201)
        val purchase = activity.findViewById<Button>(R.id.buttonPurchase)
        // The price on the purchase button is the sign that the column's data arrived.
        waitUntil { purchase.text.toString() == "￥ 39.20" }
        assertEquals("5/10 篇", activity.findViewById<TextView>(R.id.textViewDesc).text.toString())
        // Only the start of the URL is checked, so anything the screen appends after the column id
        // does not break the test.
        assertTrue(shadowOf(activity.findViewById<WebView>(R.id.webviewPayColumn)).lastLoadedUrl
                .startsWith(TestServer.server.baseUrl + "series/detail/get/201"))
        // While the column is unpaid the bottom bar is visible; the purchase test expects it
        // hidden once column 201 is paid.
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.bottom_layout).visibility)

        activity.findViewById<View>(R.id.imageViewShare).performClick()
        assertTrue(ShadowDialog.getLatestDialog().isShowing)

        activity.findViewById<View>(R.id.buttonTry).performClick()
        assertTrue(started(activity, PurchasedPayColumnsActivity::class.java).getBooleanExtra("extra_is_try", false))

        purchase.performClick()
        // The user is signed out here, so tapping purchase must lead to the sign-in screen instead
        // of a purchase.
        started(activity, LoginActivity::class.java)

        // Column 203 is expected to show "停止订阅" with the purchase button disabled.
        val stopped = detail(203)
        waitUntil { stopped.findViewById<Button>(R.id.buttonPurchase).text.toString() == "停止订阅" }
        assertTrue(!stopped.findViewById<Button>(R.id.buttonPurchase).isEnabled)
    }

    @Test
    fun purchaseWithACouponIsUnpaidUntilTheTestPaysIt() {
        signIn(4)
        val column = detail(201)
        waitUntil { column.findViewById<Button>(R.id.buttonPurchase).text.toString() == "￥ 39.20" }
        // a failed coupon request lets the loading dialog go
        TestServer.server.failing += "GET coupon/user/get"
        try {
            // The first tap shows a loading dialog while coupons are fetched; waiting for it to
            // close proves a failed fetch does not leave the dialog up.
            column.findViewById<View>(R.id.buttonPurchase).performClick()
            val loading = ShadowDialog.getLatestDialog()
            waitUntil { !loading.isShowing }
        } finally {
            TestServer.server.failing -= "GET coupon/user/get"
        }
        // With the coupon request working again, the tap starts the purchase screen, and its
        // started intent is reused to build that screen.
        column.findViewById<View>(R.id.buttonPurchase).performClick()
        val purchase = Robolectric.buildActivity(ToPurchaseActivity::class.java,
                started(column, ToPurchaseActivity::class.java)).setup().get()
        val price = purchase.findViewById<TextView>(R.id.textViewPrice)
        assertEquals("支付金额 39.20元", price.text.toString())

        purchase.findViewById<View>(R.id.viewCoupon).performClick()
        val request = started(purchase, CouponListActivity::class.java)
        val coupons = Robolectric.buildActivity(CouponListActivity::class.java, request).setup().get()
        val list = coupons.findViewById<SuperRecyclerView>(R.id.couponsRecyclerView).recyclerView
        waitUntil { texts(list).contains("适用栏目《笔记方法论 10 元券》") }
        list.getChildAt(0).performClick()
        assertTrue(coupons.isFinishing)
        // Separately built activities do not pass results to each other, so the coupon screen's
        // result code and intent are handed to the purchase screen here. The coupon is worth
        // 10.00, so the amount drops from 39.20 to 29.20.
        shadowOf(purchase).receiveResult(request, shadowOf(coupons).resultCode, shadowOf(coupons).resultIntent)
        assertEquals("支付金额 29.20元", price.text.toString())

        purchase.findViewById<View>(R.id.viewWechat).performClick()
        // Orders left by earlier tests stay in the store, so the current count marks where this
        // test's first order will land.
        val orders = TestServer.server.orders().size
        purchase.findViewById<View>(R.id.buttonConfirm).performClick()
        // testPayResult is still null, so the payment fails even though the order was already
        // created on the server.
        waitUntil { ShadowToast.getTextOfLatestToast() == "支付失败" }
        val order = TestServer.server.orders()[orders]
        // The amount is stored in hundredths: 29.20 becomes 2920. The order is still unpaid, and
        // pay_type is whatever the order carries after viewWechat was chosen.
        assertEquals(listOf(4, 201, 1, 2920, false), listOf(order.user_id, order.series_id, order.pay_type, order.amount, order.paid))

        // Now the payment reports success, and the second confirm creates a second order, so the
        // count reaches orders + 2.
        Pingpp.testPayResult = "success"
        purchase.findViewById<View>(R.id.buttonConfirm).performClick()
        waitUntil { TestServer.server.orders().size == orders + 2 }
        // The server does not mark the order paid by itself; the test does it through markPaid,
        // which must return true for the new order.
        assertTrue(TestServer.server.markPaid(TestServer.server.orders()[orders + 1].order_no))
        assertTrue(started(purchase, PurchasedPayColumnsActivity::class.java).getBooleanExtra("extra_is_paid", false))
        val paid = detail(201)
        // Once column 201 is paid for this user, a fresh detail screen hides the bottom bar.
        waitUntil { paid.findViewById<View>(R.id.bottom_layout).visibility != View.VISIBLE }
    }

    @Test
    fun myCouponsListTheUsersCouponsAndOpenWhatTheyApplyTo() {
        signIn(2)
        // a failing first page still ends the load, with an empty list
        TestServer.server.failing += "GET coupon/user/get"
        try {
            val failed = Robolectric.buildActivity(MyCouponActivity::class.java).setup().get()
            // The view model belongs to the screen's first fragment. A non-null couponList shows
            // the load ended even though the request failed.
            val model = ViewModelProviders.of(failed.supportFragmentManager.fragments.first()).get(CouponViewModel::class.java)
            waitUntil { model.couponList.value != null }
            assertEquals(0, failed.findViewById<RecyclerView>(R.id.recycler_view).adapter!!.itemCount)
        } finally {
            TestServer.server.failing -= "GET coupon/user/get"
        }
        val activity = Robolectric.buildActivity(MyCouponActivity::class.java).setup().get()
        val list = activity.findViewById<RecyclerView>(R.id.recycler_view)
        // With the failure cleared, a new screen lists user 2's coupon.
        waitUntil { texts(list).containsAll(listOf("¥ 5.00", "任意栏目或正版软件")) }
        // The first coupon applies to any column, so tapping it opens the full column list.
        list.getChildAt(0).performClick()
        started(activity, AllPayColumnActivity::class.java)

        activity.findViewById<View>(R.id.ic_question).performClick()
        // The question icon opens a dialog, and its text is read from the dialog window's views.
        assertTrue(texts(ShadowDialog.getLatestDialog().window!!.decorView).contains("优惠券可在购买付费栏目时抵扣相应金额，过期作废。"))

        val user = Robolectric.buildActivity(UserCouponActivity::class.java).setup().get()
        waitUntil { texts(user.findViewById(R.id.recycler_view)).contains("¥ 5.00") }
    }

    /**
     * Opens the receive screen for a coupon or, when isGift is true, a gift identified by hash.
     */
    private fun receive(isGift: Boolean, hash: String) = Robolectric.buildActivity(ReceiveActivity::class.java,
            Intent().putExtra("isGift", isGift).putExtra("hash", hash)).setup().get()

    @Test
    fun receiveACouponOnceAndSeeWhenItHasExpired() {
        signIn(1)
        val activity = receive(false, "CPN-SERIES-201")
        val button = activity.findViewById<Button>(R.id.buttonReceive)
        waitUntil { texts(activity.window.decorView).contains("笔记方法论 10 元券") }
        assertEquals("10.00元代金券", activity.findViewById<TextView>(R.id.textViewCouponTitle).text.toString())
        assertTrue(button.isEnabled)
        button.performClick()
        waitUntil { ShadowToast.getTextOfLatestToast() == "领取成功" }
        // A successful receive closes the screen after the toast.
        assertTrue(activity.isFinishing)

        // The same hash opened again finds the coupon already owned, so the button reads "已拥有" and
        // is disabled.
        val again = receive(false, "CPN-SERIES-201").findViewById<Button>(R.id.buttonReceive)
        waitUntil { again.text.toString() == "已拥有" }
        assertTrue(!again.isEnabled)

        // This hash names an expired coupon: the button says so and stays disabled.
        val expired = receive(false, "CPN-OLD-202").findViewById<Button>(R.id.buttonReceive)
        waitUntil { expired.text.toString() == "已过期" }
        assertTrue(!expired.isEnabled)
    }

    @Test
    fun receiveAGiftGrantsTheColumn() {
        signIn(3)
        val activity = receive(true, "GIFT-202")
        val button = activity.findViewById<Button>(R.id.buttonReceiveGift)
        waitUntil { button.text.toString() == "领取" }
        // The gift screen shows column 202's price and article count before it is received.
        assertEquals("￥ 19.90", activity.findViewById<TextView>(R.id.textViewPrice).text.toString())
        assertEquals("共 2 篇", activity.findViewById<TextView>(R.id.textViewTotal).text.toString())
        button.performClick()
        waitUntil { ShadowToast.getTextOfLatestToast() == "领取成功" }
        // Receiving a gift opens the purchased-columns screen.
        started(activity, com.brilelia.sspaiandroid.activities.Me.PurchasedActivity::class.java)

        // The gift can be taken only once: a second visit shows "已领取" and a disabled button.
        val again = receive(true, "GIFT-202").findViewById<Button>(R.id.buttonReceiveGift)
        waitUntil { again.text.toString() == "已领取" }
        assertTrue(!again.isEnabled)
    }

    /**
     * Opens column 201's article list, either as a trial or as paid: extra_is_paid is always the
     * opposite of extra_is_try.
     */
    private fun columnArticles(isTry: Boolean) = Robolectric.buildActivity(PurchasedPayColumnsActivity::class.java,
            Intent().putExtra("extra_pay_id", 201).putExtra("extra_is_try", isTry).putExtra("extra_is_paid", !isTry)).setup().get()

    /**
     * Article titles in the test data start with "第", so this drops header, order and tag texts
     * and leaves only article rows.
     */
    private fun titles(list: View) = texts(list).map { it.trim() }.filter { it.startsWith("第") }

    @Test
    @Config(qualifiers = "h2000dp")
    fun columnArticlesFollowTagsAndSortAndTrialShowsTrialArticles() {
        signIn(2)
        val activity = columnArticles(false)
        val list = activity.findViewById<RecyclerView>(R.id.recycler_view)
        // Six items for five titles: position 0 is the header holding the column's name and
        // counts.
        waitUntil { titles(list).size == 5 && list.adapter!!.itemCount == 6 }
        assertTrue(texts(list).containsAll(listOf("笔记方法论", "共 10 篇 | 已更新 5 篇", "全部文章")))
        // By default the newest lesson comes first.
        assertEquals("第五课：长期维护", titles(list)[0])

        // Tapping the order control flips the list to oldest first, and its label becomes "倒序查看".
        list.findViewById<View>(R.id.layoutOrder).performClick()
        waitUntil { titles(list).firstOrNull() == "第一课：为什么要做笔记" }
        assertEquals("倒序查看", list.findViewById<TextView>(R.id.textViewOrder).text.toString())

        list.findViewById<View>(R.id.tag_title).performClick()
        // The tag chooser is a popup window, found through the application shadow's latest popup.
        val tags = shadowOf(org.robolectric.RuntimeEnvironment.getApplication()).latestPopupWindow.contentView
                .findViewById<RecyclerView>(R.id.recycler_view)
        waitUntil { texts(tags).contains("进阶") }
        (0 until tags.childCount).map { tags.getChildAt(it) }.first { texts(it).contains("进阶") }.performClick()
        waitUntil { titles(list) == listOf("第四课：回顾与整理", "第三课：建立索引") }

        // The trial view of the same column lists only the first two lessons.
        val trial = columnArticles(true).findViewById<RecyclerView>(R.id.recycler_view)
        waitUntil { titles(trial) == listOf("第一课：为什么要做笔记", "第二课：工具的选择") }
    }

    @Test
    fun columnArticlesWhoseColumnFailsToLoadSaySoAndLoadOnRefresh() {
        signIn(2)
        // With the tag request failing, opening the list must show the network error toast.
        TestServer.server.failing += "GET series/tag/get"
        val activity = try {
            columnArticles(false).also { waitUntil { ShadowToast.getTextOfLatestToast() == "网络异常，请重试" } }
        } finally {
            TestServer.server.failing -= "GET series/tag/get"
        }
        val refresh = activity.findViewById<SwipeRefreshLayout>(R.id.refresh_layout)
        // SwipeRefreshLayout keeps its listener in the private field mListener; calling it
        // directly acts like a user's pull to refresh.
        val listener = SwipeRefreshLayout::class.java.getDeclaredField("mListener").apply { isAccessible = true }
        (listener.get(refresh) as SwipeRefreshLayout.OnRefreshListener).onRefresh()
        // At least six items, the header plus five articles, show that refresh loaded what the
        // first open could not.
        waitUntil { (activity.findViewById<RecyclerView>(R.id.recycler_view).adapter?.itemCount ?: 0) >= 6 }
    }

    @Test
    fun columnArticlesPageOnWithoutSkippingAny() {
        // The store is locked while series 290 and its twelve articles are added, since the server
        // reads it on other threads.
        synchronized(TestServer.server.store) {
            TestServer.server.store.data.series.add(SSeries(id = 290, title = "十二课", user_id = 2, sell_status = false))
            (1..12).forEach { TestServer.server.store.data.articles.add(SArticle(id = 9300 + it, title = "第${it}讲", series_id = 290, weight = it, released_at = it)) }
        }
        signIn(2)
        val list = Robolectric.buildActivity(PurchasedPayColumnsActivity::class.java,
                Intent().putExtra("extra_pay_id", 290).putExtra("extra_is_paid", true)).setup().get().findViewById<RecyclerView>(R.id.recycler_view)
        // Each poll scrolls to the last item so the adapter asks for the next page, and the wait
        // ends at 13 items: the header plus all 12 articles.
        waitUntil {
            list.scrollToPosition((list.adapter?.itemCount ?: 1) - 1)
            list.adapter?.itemCount == 13
        }
        val adapter = list.adapter as com.brilelia.sspaiandroid.adapters.PurchasedColumnArticleAdapter
        // Positions 1 to 12 must hold 第12讲 down to 第1讲, newest first, so no article is repeated or
        // skipped across page boundaries.
        assertEquals((12 downTo 1).map { "第${it}讲" }, (1..12).map { (adapter.getItem(it) as com.brilelia.sspaiandroid.models.Article).title })
    }

    @Test
    fun searchInsideTheColumnAndSaveItsPushSetting() {
        signIn(2)
        val activity = columnArticles(false)
        val more = activity.findViewById<View>(R.id.action_more)
        // The more action is ready only once it is visible and has a click listener, which happens
        // after the column has loaded.
        waitUntil { more.hasOnClickListeners() && more.visibility == View.VISIBLE }

        activity.findViewById<View>(R.id.action_search).performClick()
        val search = Robolectric.buildActivity(PayColumnSearchActivity::class.java,
                started(activity, PayColumnSearchActivity::class.java)).setup().get()
        val edit = search.findViewById<android.widget.EditText>(R.id.edit_text)
        edit.setText("索引")
        // Sending IME_ACTION_SEARCH to the edit text runs the search with the typed keyword.
        edit.onEditorAction(android.view.inputmethod.EditorInfo.IME_ACTION_SEARCH)
        waitUntil { titles(search.findViewById(R.id.recycler_view)) == listOf("第三课：建立索引") }

        more.performClick()
        val setting = Robolectric.buildActivity(PurchsedPushSettingActivity::class.java,
                started(activity, PurchsedPushSettingActivity::class.java)).setup().get()
        val switch = setting.findViewById<android.widget.Switch>(R.id.switchPush)
        // Flipping the switch saves the setting at once, and a toast confirms it.
        switch.isChecked = !switch.isChecked
        waitUntil { ShadowToast.getTextOfLatestToast() == "设置成功" }
        // The server keeps notification settings per user and column, so user 2's entry for column
        // 201 must equal the switch's new state.
        assertEquals(switch.isChecked, TestServer.server.store.seriesNotification[2]?.get(201))
    }
}
