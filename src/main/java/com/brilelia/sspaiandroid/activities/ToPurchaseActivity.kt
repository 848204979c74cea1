/*
 * Shows a modal checkout screen for one paid column, read from a JSON string extra in the
 * launching intent. The user picks one of two payment views and, if any are available, a coupon.
 * Confirming sends a purchase request and hands the returned data to Pingpp to start payment.
 * Which payment view is selected lives in the two layouts' tags. The price text is built in
 * onCreate and rebuilt in onActivityResult once a coupon comes back, using selectCoupon, which the
 * confirm button also reads.
 */
package com.brilelia.sspaiandroid.activities

import android.app.Activity
import android.content.Intent
import android.graphics.Paint
import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView

import butterknife.bindView

import com.google.gson.Gson
import com.pingplusplus.android.Pingpp
import com.brilelia.sspaiandroid.R
import com.brilelia.sspaiandroid.activities.Index.PurchasedPayColumnsActivity
import com.brilelia.sspaiandroid.models.Coupon
import com.brilelia.sspaiandroid.models.PayColumn
import com.brilelia.sspaiandroid.models.toCoupon
import com.brilelia.sspaiandroid.models.toJSONString
import com.brilelia.sspaiandroid.models.toPayColumn
import com.brilelia.sspaiandroid.services.UsageEvent
import com.brilelia.sspaiandroid.services.network.PurchaseBody
import com.brilelia.sspaiandroid.utils.dealWithTime

import java.sql.Timestamp

import org.jetbrains.anko.onClick
import org.jetbrains.anko.toast

class ToPurchaseActivity : BaseActivity() {
    companion object {
        /**
         * The column goes in as JSON under "payColumn" and is skipped when null. The screen parses
         * it on create, so callers must pass a non-null column for the screen to open.
         */
        fun startTargetActivity(srcActivity: BaseActivity, payColumn: PayColumn?, couponCount: Int = 0) {
            val intent = Intent(srcActivity, ToPurchaseActivity::class.java)
            if (payColumn != null) {
                val payColumnJSONString = payColumn.toJSONString()
                intent.putExtra("payColumn", payColumnJSONString)
            }
            intent.putExtra("couponCount", couponCount)
            srcActivity.startModalActivity(intent)
        }
    }

    private val mainFrame: RelativeLayout by bindView(R.id.activity_main)
    private val contentFrame: LinearLayout by bindView(R.id.content_frame)
    /**
     * Parsed on first use, which is the UsageEvent in onCreate; the !! throws if parsing yields
     * null.
     */
    private val payColumn by lazy { intent.extras.getString("payColumn").toPayColumn()!! }
    /**
     * Set only when a coupon result arrives; the confirm button sends its couponId, and the coupon
     * picker receives it as the current choice.
     */
    var selectCoupon: Coupon? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_to_purchase)

        UsageEvent("/series/pay", "/series/pay")
                .add("series_id", payColumn?.id.toString())
                .submit()

        mainFrame.setOnClickListener {
            finish()
        }
        // The empty listener consumes taps on the content, so only taps outside it reach mainFrame
        // and close the screen.
        contentFrame.setOnClickListener {  }

        // The tag of each payment view holds whether that payment method is selected
        val alipayLayout = findViewById<RelativeLayout>(R.id.viewAlipay)
        // Alipay starts selected and WeChat unselected; payViewTapped relies on the two tags
        // always being opposite.
        alipayLayout.tag = true

        val wechatLayout = findViewById<RelativeLayout>(R.id.viewWechat)
        wechatLayout.tag = false
        val couponCount = intent.extras.getInt("couponCount")

        // Flips both tags at once, so exactly one stays true, then redraws both check images from
        // the new tags.
        fun payViewTapped() {
            findViewById<RelativeLayout>(R.id.viewAlipay).tag =
                    !(findViewById<RelativeLayout>(R.id.viewAlipay).tag as Boolean)
            findViewById<RelativeLayout>(R.id.viewWechat).tag =
                    !(findViewById<RelativeLayout>(R.id.viewWechat).tag as Boolean)

            findViewById<ImageView>(R.id.imageViewAlipaySelect).setImageResource(
                    if (findViewById<RelativeLayout>(R.id.viewAlipay).tag as Boolean) R.drawable.select
                    else R.drawable.select_nor
            )
            findViewById<ImageView>(R.id.imageViewWechatSelect).setImageResource(
                    if (findViewById<RelativeLayout>(R.id.viewWechat).tag as Boolean) R.drawable.select
                    else R.drawable.select_nor
            )
        }

        alipayLayout.onClick {
            // Acts only when the tapped view is unselected; flipping from the selected view would
            // move the selection to the other method.
            if (!(findViewById<RelativeLayout>(R.id.viewAlipay).tag as Boolean)) {
                payViewTapped()
            }
        }

        wechatLayout.onClick {
            if (!(findViewById<RelativeLayout>(R.id.viewWechat).tag as Boolean)) {
                payViewTapped()
            }
        }

        val couponLayout = findViewById<RelativeLayout>(R.id.viewCoupon)
        couponLayout.onClick {
            CouponListActivity.startTargetActivity(this, 1, payColumn.id, selectCoupon)
        }

        val button: Button = findViewById(R.id.buttonConfirm)
        button.onClick {
            this.showDialog()

            // Sends channel 2 when the Alipay tag is true and 1 otherwise.
            val channelValue = if (alipayLayout.tag as Boolean) 2 else 1

            mutableMapOf("id" to payColumn!!.id, "pay_type" to channelValue).apply {
                selectCoupon?.let { put("coupon_id", it.couponId) }
            }

            // Sends the column id, the channel and the coupon id, which is null when no coupon is
            // chosen. The block given to verify serializes the response data for Pingpp, and
            // dismissDialog runs after verify returns.
            PurchaseBody(payColumn.id, channelValue, selectCoupon?.couponId).send { payResult ->
                payResult.verify {
                    Pingpp.createPayment(this, Gson().toJson(payResult.data))
                }
                dismissDialog()
            }
        }

        val couponAmountTextView = findViewById<TextView>(R.id.textViewCouponAmount)
        couponAmountTextView.text = "$couponCount 张可用"
        val couponView = findViewById<RelativeLayout>(R.id.viewCoupon)
        // Comes after onClick because setting a click listener makes a view clickable again; with
        // zero coupons this disables the coupon row.
        couponView.isClickable = couponCount > 0

        findViewById<TextView>(R.id.textViewColumnTitle).text = payColumn.title

        val now = Timestamp(System.currentTimeMillis())

        // stime is in seconds, so now is divided by 1000. A column starting 1000 seconds from now
        // passes 1000 to dealWithTime.
        if (now.time / 1000.0 < payColumn.stime) {
            findViewById<TextView>(R.id.textViewArticleDesc).text =
               dealWithTime(payColumn.stime - (now.time / 1000).toInt())
        } else if (payColumn.isEnd) {
            findViewById<TextView>(R.id.textViewArticleDesc).text = "已完结，共${payColumn.articleTotal}篇"
        } else {
            findViewById<TextView>(R.id.textViewArticleDesc).text = "已更新 ${payColumn.updateTotal}篇"
        }

        // fee is in hundredths. With fee 1990 and discount 0.8 this gives 1990 × 0.8 / 100 =
        // "15.92", against an original price of "19.90".
        val priceString = String.format("%.2f", (if (payColumn.isDiscount)
            payColumn.discount
        else 1.0f) * payColumn.fee / 100.0)
        val originalPriceString = String.format("%.2f", payColumn.fee / 100.0)

        findViewById<TextView>(R.id.textViewPrice).text = "支付金额 ${priceString}元"

        findViewById<TextView>(R.id.textViewPriceOriginal).also {
            it.paintFlags = it.paintFlags or Paint.STRIKE_THRU_TEXT_FLAG
        }.text = "原价 $originalPriceString 元"
        // The struck-through original price shows only for a discounted column.
        findViewById<TextView>(R.id.textViewPriceOriginal).visibility = if (payColumn.isDiscount) View.VISIBLE else View.GONE
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, intent: Intent?) {
        if (requestCode == Pingpp.REQUEST_CODE_PAYMENT) {
            if (resultCode == Activity.RESULT_OK) {
                // Any pay_result other than these three values is ignored.
                when (intent?.extras?.getString("pay_result")) {
                    "success" -> {
                        // The column is marked paid before being passed on, so the next screen
                        // receives isPay = true.
                        payColumn.isPay = true
                        PurchasedPayColumnsActivity.startTargetActivity(this, payColumn, false, true)
                    }

                    "cancel" -> toast("取消支付")

                    "fail" -> toast("支付失败")
                }
            }
        } else if (requestCode == 233 && resultCode == Activity.RESULT_OK) {
            // Result of the coupon list: recalculate the price with the chosen coupon
            intent?.getStringExtra("coupon")?.apply {
                try {
                    this.toCoupon()?.apply {
                        selectCoupon = this

                        // The price in yuan; the column discount is applied only when the coupon's
                        // discount_on is set.
                        var fee: Float = payColumn!!.fee.toFloat() / 100

                        if (this.discount_on) {
                            fee *= (if (payColumn.isDiscount)
                                payColumn.discount
                            else 1.0f)
                        }

                        var cutFee: Float
                        var discountString: String
                        // A type 2 coupon subtracts its fee: 19.90 − 5.00 = 14.90. Any other type
                        // multiplies by its discount, so 0.8 shows "8.00 折扣券" and 19.90 × 0.8 =
                        // 15.92.
                        if (this.type == 2) {
                            discountString = String.format("%.2f", this.fee.toFloat() / 100) + " 代金券"
                            cutFee = fee - this.fee.toFloat() / 100
                        } else {
                            discountString = String.format("%.2f", this.discount * 10) + " 折扣券"
                            cutFee = fee * this.discount
                        }
                        // A coupon larger than the price, such as 30.00 off 19.90, would go
                        // negative, so the price is clamped to 0.00.
                        if (cutFee < 0) cutFee = 0.0f

                        // The original price is shown whenever a coupon applies, even for columns
                        // without a discount.
                        findViewById<TextView>(R.id.textViewPriceOriginal).visibility = View.VISIBLE
                        findViewById<TextView>(R.id.textViewCouponAmount).text = discountString
                        findViewById<TextView>(R.id.textViewPrice).text = "支付金额 ${String.format("%.2f", cutFee)}元"
                    }
                } catch (e: Exception) {
                    // Parse or view errors are printed and swallowed instead of crashing the
                    // screen.
                    e.printStackTrace()
                }
            }
        }

        // Runs for every request code, after this screen's own handling.
        super.onActivityResult(requestCode, resultCode, intent)
    }

    override fun onBackPressed() {
        // Closes through finishModal, matching the startModalActivity used to open the screen.
        finishModal()
    }
}
