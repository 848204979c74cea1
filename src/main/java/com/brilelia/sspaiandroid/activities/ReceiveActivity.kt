/*
 * Shows either a gift or a coupon identified by a hash, choosing which by the "isGift" extra that
 * startTargetActivity puts in the Intent. onCreate inflates the matching layout, fetches the item
 * on an IO thread and, back on the main thread inside verify, fills the views and sets up the
 * claim button. The button calls recieveWithHash, which posts a HashBody to the gift or coupon
 * endpoint and closes the screen on success, opening PurchasedActivity afterwards for gifts.
 * toPayColumn links a gift to the detail page of its paid column.
 */
package com.brilelia.sspaiandroid.activities

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.text.Spannable
import android.text.SpannableString
import android.text.style.AbsoluteSizeSpan
import android.view.View
import com.brilelia.sspaiandroid.R
import com.brilelia.sspaiandroid.activities.Index.PayColumnDetailActivity
import com.brilelia.sspaiandroid.activities.Me.PurchasedActivity
import com.brilelia.sspaiandroid.services.network.HashBody
import com.brilelia.sspaiandroid.services.network.HttpClient
import com.brilelia.sspaiandroid.services.network.IdBody
import com.brilelia.sspaiandroid.utils.dateFormateYYYYmmdd
import com.brilelia.sspaiandroid.utils.subscribeSafely
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers
import kotlinx.android.synthetic.main.activity_receive_coupon.*
import kotlinx.android.synthetic.main.activity_receive_gift.*
import org.jetbrains.anko.backgroundColor
import org.jetbrains.anko.onClick
import org.jetbrains.anko.sp
import org.jetbrains.anko.toast
import java.util.Date

class ReceiveActivity : BaseActivity() {

    companion object {
        /**
         * onCreate reads both extras back under these same keys, so renaming a key on one side
         * alone breaks the lookup.
         */
        fun startTargetActivity(srcActivity : Activity, isGift : Boolean, hash : String) {
            val intent = Intent(srcActivity, ReceiveActivity::class.java)
            intent.putExtra("isGift", isGift)
            intent.putExtra("hash", hash)
            srcActivity.startActivity(intent)
        }
    }
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // getBoolean returns false when the key is absent, so an Intent without "isGift" takes the
        // coupon branch.
        val isGift = intent.extras.getBoolean("isGift")
        val hash = intent.extras.getString("hash")

        if (isGift) {
            setContentView(R.layout.activity_receive_gift)
            HttpClient.api.fetchGift(hash)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribeSafely {
                    it.verify {
                        val data = it.data
                        textViewTitle.text = it.data.title
                        textViewTotal.text = "共 ${it.data.articleTotal} 篇"
                        textViewBottom.text = "共 ${it.data.giftTotal} 份，${it.data.getTotal}人已领取"
                        // Show cents only when the price is not a whole amount
                        val hasCents = it.data.fee % 100 > 0
                        // fee is in cents: 1250 gives 1250 % 100 = 50 and shows "￥ 12.50", while
                        // 1200 gives 0 and shows "￥ 12".
                        if (hasCents) {
                            textViewPrice.text = String.format("￥ %.2f", it.data.fee / 100f)
                        } else {
                            textViewPrice.text = String.format("￥ %.0f", it.data.fee / 100f)
                        }

                        textViewToDesc.onClick {
                            toPayColumn(data.objectId)
                        }

                        // If the gift is already claimed the label is "已领取"; otherwise it is "已拥有"
                        // when the column is already paid for. The button stays enabled only when
                        // neither holds.
                        buttonReceiveGift.text = if (it.data.getStatus)  "已领取" else "领取"
                        if (!it.data.getStatus) {
                            buttonReceiveGift.text = if (it.data.pay)  "已拥有" else "领取"
                        }
                        buttonReceiveGift.isEnabled = !data.getStatus && !it.data.pay

                        buttonReceiveGift.onClick {
                            recieveWithHash(data.hashCode!!, true)
                        }
                        // A disabled button gets no clicks, so the listener above only fires in
                        // the enabled state, and the grey background marks the disabled one.
                        if (!buttonReceiveGift.isEnabled) {
                            buttonReceiveGift.backgroundColor = resources.getColor(R.color.grey_161)
                        }
                    }
                }
        } else {
            setContentView(R.layout.activity_receive_coupon)
            HttpClient.api.fetchCoupon(hash)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribeSafely {
                    it.verify {
                        val data = it.data
                        val pre : String
                        val tail : String
                        // Type 2 is a cash voucher priced from fee in cents, so 500 gives
                        // "5.00元代金券". Every other type is a discount shown as discount times ten,
                        // so 0.85 gives "8.5折券".
                        if (it.data.type == 2) {
                            pre = String.format("%.2f", it.data.fee / 100f)
                            tail = "元代金券"
                        } else {
                            pre = String.format("%.1f", it.data.discount * 10f)
                            tail = "折券"
                        }
                        val ss = SpannableString(pre + tail)
                        // The span runs from the end of the number to the end of the text, so only
                        // "元代金券" or "折券" is drawn at 23sp, and the number keeps the view's own
                        // size.
                        ss.setSpan(AbsoluteSizeSpan(sp(23)), ss.length - tail.length, ss.length, Spannable.SPAN_INCLUSIVE_INCLUSIVE)
                        textViewCouponTitle.text = ss
                        textViewArticleName.text = it.data.title
                        textViewDate.text = "有效期 ${it.data.getStime.dateFormateYYYYmmdd()} - ${it.data.getEtime.dateFormateYYYYmmdd()}"

                        buttonReceive.isEnabled = !it.data.getStatus
                        buttonReceive.text = if (it.data.getStatus)  "已拥有" else "领取"
                        val now = Date()
                        // getEtime is in seconds and is scaled by 1000 to compare with Date's
                        // milliseconds. Once the end time has passed, the button reads "已过期" and
                        // is disabled even if the coupon was not claimed.
                        if (now.time - (it.data.getEtime * 1000L) > 0) {
                            buttonReceive.text = "已过期"
                            buttonReceive.isEnabled = false
                        }
                        buttonReceive.onClick {
                            if (!data.getStatus) {
                                recieveWithHash(data.hashCode!!, false)
                            }
                        }
                        if (!buttonReceive.isEnabled) {
                            buttonReceive.backgroundColor = resources.getColor(R.color.grey_161)
                        }
                    }
                }
        }

        textViewTitle.visibility = View.INVISIBLE
        // The header's back button just closes this screen without claiming anything.
        leftButton.visibility = View.VISIBLE
        leftButton.onClick { finish() }
    }

    fun recieveWithHash(hash: String, isGift: Boolean) {
        val observable = if (isGift) {
            HttpClient.api.receiveGift(HashBody(hash))
        } else {
            HttpClient.api.receiveCoupon(HashBody(hash))
        }
        observable.subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribeSafely {
                it.verify {
                    toast("领取成功")
                    // The activity finishes before PurchasedActivity is started. The start still
                    // works because this activity is passed as the context.
                    finish()
                    if (isGift) {
                        PurchasedActivity.startTargetActivity(this)
                    }
                }
            }
    }

    fun toPayColumn(objectId: String) {
        // objectId must be a decimal integer string, or toInt throws NumberFormatException.
        // dismissDialog is only called from the success callback, after the detail page is
        // started.
        showDialog()
        IdBody(objectId.toInt()).fetchPayColumnDetail {
            PayColumnDetailActivity.startTargetActivity(this, it, true)
            dismissDialog()
        }
    }
}
