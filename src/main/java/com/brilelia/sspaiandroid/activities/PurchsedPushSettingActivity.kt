/*
 * Lets the user switch push notifications on or off for a purchased paid column. Callers go
 * through startTargetActivity, which writes the PayColumn as JSON under the "payColumn" extra.
 * onCreate reads that JSON back, links the intro row to the column's detail page, sets the switch
 * from the column's notification flag, and sends a NotificationBody request on each toggle.
 */
package com.brilelia.sspaiandroid.activities

import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.RelativeLayout
import android.widget.Switch
import com.brilelia.sspaiandroid.R
import com.brilelia.sspaiandroid.activities.Index.PayColumnDetailActivity
import com.brilelia.sspaiandroid.models.PayColumn
import com.brilelia.sspaiandroid.models.toJSONString
import com.brilelia.sspaiandroid.models.toPayColumn
import com.brilelia.sspaiandroid.services.network.NotificationBody
import org.jetbrains.anko.onCheckedChange
import org.jetbrains.anko.onClick
import org.jetbrains.anko.toast

class PurchsedPushSettingActivity : BaseActivity() {
    companion object {
        /**
         * The "payColumn" key must match the key that onCreate reads.
         */
        fun startTargetActivity(srcActivity: BaseActivity, payColumn: PayColumn) {
            val intent = Intent(srcActivity, PurchsedPushSettingActivity::class.java)
            intent.putExtra("payColumn", payColumn.toJSONString())
            srcActivity.startActivity(intent)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_purchased_setting)
        val payColumnJson = intent.extras.getString("payColumn")
        // If the extra cannot be parsed into a PayColumn, the !! throws, so the screen depends on
        // being opened with a valid payload.
        val payColumn = payColumnJson.toPayColumn()!!
        findViewById<RelativeLayout>(R.id.viewIntro).onClick {
            PayColumnDetailActivity.startTargetActivity(this@PurchsedPushSettingActivity, payColumn)
        }
        // The state is set before the listener is attached, so the initial value does not send a
        // request.
        findViewById<Switch>(R.id.switchPush).isChecked = payColumn.notification
        findViewById<Switch>(R.id.switchPush).onCheckedChange { _, isChecked ->
            NotificationBody(payColumn.id, isChecked).send {
                // The toast appears only inside verify, so the user sees it only when the response
                // passes that check.
                it.verify {
                    toast("设置成功")
                }
            }
        }
        // This clears the title bar text that comes from BaseActivity and shows its left button as
        // a back control.
        textViewTitle.text = ""
        leftButton.visibility = View.VISIBLE
        leftButton.onClick {
            finish()
        }
    }
}
