/*
 * Shows the user's coupon screen. On creation it loads the layout, reports a usage event for the
 * coupon page, makes the back icon close the screen and the question icon open a help dialog, and
 * then puts a coupon list fragment into the frame container.
 */
package com.brilelia.sspaiandroid.activities

import android.content.DialogInterface
import android.os.Bundle
import android.support.v7.app.AlertDialog
import android.widget.ImageView
import butterknife.bindView
import com.brilelia.sspaiandroid.R
import com.brilelia.sspaiandroid.services.UsageEvent
import com.brilelia.sspaiandroid.ui.fragments.CouponListFragment

class MyCouponActivity : BaseActivity() {

    /**
     * View
     */
    private val icBack by bindView<ImageView>(R.id.ic_back)
    private val icQuestion by bindView<ImageView>(R.id.ic_question)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_my_coupon)

        // This runs on every onCreate, so the event is also sent again when the activity is
        // recreated.
        UsageEvent("/my/coupon","/my/coupon").submit()

        icBack.setOnClickListener {
            finish()
        }
        icQuestion.setOnClickListener {
            showAlert()
        }
        // A replace, not an add, keeps one list in frame_layout even when a restored fragment is
        // already there.
        supportFragmentManager.beginTransaction().replace(R.id.frame_layout, CouponListFragment()).commit()
    }

    /**
     * The dialog shows only the fixed alert_coupon_desc layout, and its single button just
     * dismisses it.
     */
    private fun showAlert(){
        AlertDialog.Builder(this)
                .setPositiveButton("了解", { dialogInterface: DialogInterface, i: Int ->
                    dialogInterface.dismiss()
                })
                .setView(R.layout.alert_coupon_desc)
                .show()
    }
}
