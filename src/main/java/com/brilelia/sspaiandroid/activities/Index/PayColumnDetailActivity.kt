/*
 * Shows one paid column, keyed by the column id read from the launching intent. onCreate submits a
 * usage event, then starts three things that finish in any order: a detail request that fills the
 * header and wires the buttons, a WebView load of the column's description page, and a pay-status
 * request that hides the bottom bar once paid. Purchase goes through a coupon request whose
 * completion always dismisses the dialog and, if the result verifies, opens the purchase screen
 * with the coupon count.
 */
package com.brilelia.sspaiandroid.activities.Index

import android.annotation.SuppressLint
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.util.Log
import android.view.View
import android.webkit.WebChromeClient
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.RelativeLayout

import butterknife.bindView

import com.brilelia.sspaiandroid.R
import com.brilelia.sspaiandroid.activities.BaseActivity
import com.brilelia.sspaiandroid.activities.LoginActivity
import com.brilelia.sspaiandroid.activities.ToPurchaseActivity
import com.brilelia.sspaiandroid.event.ShareEvent
import com.brilelia.sspaiandroid.manager.ShareKit
import com.brilelia.sspaiandroid.models.PayColumn
import com.brilelia.sspaiandroid.network.SSPClient
import com.brilelia.sspaiandroid.services.UsageEvent
import com.brilelia.sspaiandroid.services.network.HttpClient
import com.brilelia.sspaiandroid.services.network.IdBody
import com.brilelia.sspaiandroid.utils.isUserLogin
import com.brilelia.sspaiandroid.utils.subscribeSafely

import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers

import java.sql.Timestamp

import kotlinx.android.synthetic.main.activity_pay_column.*

import org.jetbrains.anko.onClick

class PayColumnDetailActivity : BaseActivity() {

    private val contentWebView: WebView by bindView(R.id.webviewPayColumn)
    private val bottomLayout: RelativeLayout by bindView(R.id.bottom_layout)

    /**
     * Falls back to -1 when the extra is missing; that value then flows unchanged into the event
     * path, both requests and the page URL.
     */
    private val columnId: Int by lazy {
        intent.getIntExtra("column_id", -1)
    }

    private val hideTryButton: Boolean by lazy {
        intent.getBooleanExtra("hide_try_button", false)
    }

    private val autoStartPay: Boolean by lazy {
        intent.getBooleanExtra("auto_start_pay", false)
    }

    companion object {
        /**
         * Both flags default to false, so callers passing only the column get the try button and
         * no automatic purchase.
         */
        fun startTargetActivity(context: Context, payColumn: PayColumn, hideTryButton: Boolean = false, autoStartPay: Boolean = false) {
            val intent = Intent(context, PayColumnDetailActivity::class.java)
            intent.putExtra("column_id", payColumn.id)
            intent.putExtra("hide_try_button", hideTryButton)
            intent.putExtra("auto_start_pay", autoStartPay)
            context.startActivity(intent)
        }

        /**
         * Sets only the id, so the two flag extras are absent and the lazy fields read false.
         */
        fun startTargetActivity(context: Context, payColumnId: Int) {
            val intent = Intent(context, PayColumnDetailActivity::class.java)
            intent.putExtra("column_id", payColumnId)
            context.startActivity(intent)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_pay_column)
        UsageEvent("/series/id", "/series/$columnId").submit()
        fetchPayColumnDetail()
        showPayColumnDescWeb()

        fetchPayInfo()
    }

    private fun fetchPayColumnDetail() {
        val detail = HttpClient.api.fetchPaySerialInfo(columnId)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
        subscribeSafely(detail) {
            this@PayColumnDetailActivity.showPayColumnInfo(it)
        }
    }

    private fun fetchPayInfo() {
        // Only a paid result changes the view; otherwise the bottom bar keeps its layout
        // visibility.
        IdBody(columnId).fetchPayColumnDetail {
            if (it.isPay){
                bottomLayout.visibility = View.INVISIBLE
            }
        }
    }

    @SuppressLint("SetJavaScriptEnabled")
    private fun showPayColumnDescWeb() {
        val url = "${SSPClient.baseUrlString}series/detail/get/$columnId"
        Log.i("web_url", url)
        // Scripts, network loads, images and mixed http/https content are all allowed so the
        // description page renders fully.
        contentWebView.settings.javaScriptEnabled = true
        contentWebView.settings.blockNetworkLoads = false
        contentWebView.settings.blockNetworkImage = false
        contentWebView.settings.mixedContentMode = WebSettings.MIXED_CONTENT_ALWAYS_ALLOW
        // A plain WebViewClient keeps link navigation inside this WebView rather than handing it
        // to an external browser.
        contentWebView.webViewClient = WebViewClient()
        contentWebView.webChromeClient = WebChromeClient()
        contentWebView.loadUrl(url)
    }

    private fun showPayColumnInfo(payColumn: PayColumn) {
        // The title text is still set below, but this view stays invisible.
        textViewTitle.visibility = View.INVISIBLE
        imageViewShare.visibility = View.VISIBLE
        leftButton.visibility = View.VISIBLE

        textViewTitle.text = payColumn.title

        val currentTime = Timestamp(System.currentTimeMillis())
        // Column has not started yet: show the time left until it starts
        if (currentTime.time / 1000.0 < payColumn.stime) {
            // Times are compared in seconds: at now = 1,000,000 s and stime = 1,090,000 s the gap
            // is 90,000 s, which dealWithTime turns into "1 天后".
            textViewDesc.text = dealWithTime(payColumn.stime - (currentTime.time / 1000).toInt())
        } else {
            // After the start, an ended column shows its total article count, otherwise updated
            // over total, e.g. "3/10 篇".
            textViewDesc.text =
                    if (payColumn.isEnd) "已完结，共 ${payColumn.articleTotal} 篇"
                    else "${payColumn.updateTotal}/${payColumn.articleTotal} 篇"
        }

        imageViewCover.setImageURI(payColumn.banner)

        imageViewShare.onClick { ShareKit.presentShareEvent(ShareEvent(this@PayColumnDetailActivity, payColumn = payColumn)) }
        leftButton.onClick { finish() }
        buttonTry.onClick {
            PurchasedPayColumnsActivity.startTargetActivity(this@PayColumnDetailActivity, payColumn, true)
        }

        // Without a discount the rate is 1; e.g. fee 9900 with discount 0.8 gives 9900 × 0.8 / 100
        // = 79.2, shown as "￥ 79.20".
        val rate = if (payColumn.isDiscount) payColumn.discount else 1F
        buttonPurchase.text = "￥ %.2f".format(payColumn.fee * rate / 100)

        // A column not on sale gets a disabled button whose price text is replaced, so the click
        // handler set below does not fire for it.
        if (!payColumn.sell_status) {
            buttonPurchase.isEnabled = false
            buttonPurchase.text = "停止订阅"
            buttonPurchase.setTextColor(resources.getColor(R.color.gray_tip))
        }
        buttonPurchase.onClick {
            // The dialog is shown only on this path; the coupon request dismisses it when it
            // finishes. Users who are not logged in go to the login screen instead.
            if (isUserLogin()) {
                showDialog()
                startPurchaseActivity(payColumn)
            } else LoginActivity.startTargetActivity(this@PayColumnDetailActivity)
        }

        if (hideTryButton) buttonTry.visibility = View.GONE

        // Runs as soon as details arrive, with no login check or showDialog call; doFinally still
        // calls dismissDialog.
        if (autoStartPay) startPurchaseActivity(payColumn)
    }

    private fun startPurchaseActivity(payColumn: PayColumn) {
        val disposable = HttpClient.api.fetchCoupons(1, payColumn.id)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .doFinally { dismissDialog() }
        subscribeSafely(disposable) { result ->
            result.verify {
                // The number of entries returned by fetchCoupons is passed on. The dialog is
                // dismissed when the request ends, whether it succeeded, was refused or failed.
                ToPurchaseActivity.startTargetActivity(this, payColumn, result.data.size)
            }
        }
    }

    /**
     * Integer division truncates at each step: 7,200 s gives 120 minutes, 2 hours, 0 days, so "2
     * 小时后"; anything under 60 s gives "0 分钟后".
     */
    private fun dealWithTime(useTime: Int) : String{
        val timeInMinutes = useTime / 60
        val timeInHours = timeInMinutes / 60
        val timeInDays = timeInHours / 24
        return if (timeInDays >= 1) "$timeInDays 天后"
            else if (timeInHours >= 1) "$timeInHours 小时后"
            else "$timeInMinutes 分钟后"
    }
}
