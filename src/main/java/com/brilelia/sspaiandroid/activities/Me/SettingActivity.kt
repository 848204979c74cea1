/*
 * Builds the settings screen. It shows the stored email-notification choice and sends each toggle
 * to the server, keeping it locally only when the server accepts it. It also shows the Fresco
 * disk-cache size and clears that cache, opens account settings, shows the app version, and logs
 * out after confirmation. The only shared state is the reverting flag: the switch listener reads
 * it, and the listener sets it while it undoes its own change.
 */
package com.brilelia.sspaiandroid.activities.Me

import android.os.Bundle
import android.view.View
import android.widget.FrameLayout
import android.widget.Switch
import android.widget.TextView
import com.facebook.drawee.backends.pipeline.Fresco
import com.brilelia.sspaiandroid.R
import com.brilelia.sspaiandroid.activities.BaseActivity
import com.brilelia.sspaiandroid.event.LogoutEvent
import com.brilelia.sspaiandroid.services.SPManager
import com.brilelia.sspaiandroid.services.network.SettingBody
import com.brilelia.sspaiandroid.utils.runAsync
import org.greenrobot.eventbus.EventBus
import org.jetbrains.anko.onCheckedChange
import org.jetbrains.anko.onClick
import org.jetbrains.anko.toast

class SettingActivity : BaseActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_setting)

        textViewTitle.visibility = View.VISIBLE
        textViewTitle.text = "设置"
        leftButton.visibility = View.VISIBLE
        leftButton.onClick {
            finish()
        }

        val currentSetting = SPManager.getCurrentSetting()
        val switchNotification = findViewById<Switch>(R.id.switchNotification)
        switchNotification.isChecked = currentSetting.emailMessage
        // Shared by the listener below; it is true only while the listener itself resets the
        // switch.
        var reverting = false
        switchNotification.onCheckedChange { _, isChecked ->
            if (reverting) return@onCheckedChange
            SettingBody(email_messages = isChecked).settingEmail { result ->
                if (result.error == 0) {
                    SPManager.settingEmailMessage(switchNotification.isChecked)
                } else {
                    toast("设置失败")
                    // Setting isChecked here fires the change listener again; reverting makes it
                    // send nothing, so a refused change is not sent back in a loop.
                    reverting = true
                    switchNotification.isChecked = !isChecked
                    reverting = false
                }
            }
        }


        val viewAccount = findViewById<FrameLayout>(R.id.viewAccount)
        viewAccount.onClick {
            AccountPasswordActivity.startTargetActivity(this)
        }

        val imagePipelineFactory = Fresco.getImagePipelineFactory()
        val mainFileCache = imagePipelineFactory.mainFileCache
        val diskCacheSizeBytes = mainFileCache.size
        val textViewCacheSize = findViewById<TextView>(R.id.textViewCacheSize)
        // Whole kilobytes are taken by integer division before the float step, e.g. 3,670,016
        // bytes gives 3584, then 3.50 MB.
        textViewCacheSize.text = String.format("%.2f", diskCacheSizeBytes / 1024 / 1024.0f) + " MB"

        val viewClear = findViewById<FrameLayout>(R.id.viewClear)
        viewClear.onClick {
            // The label is set to zero at once, not read again, while the clearing runs through
            // runAsync.
            textViewCacheSize.text = "0 MB"
            runAsync {
                Fresco.getImagePipelineFactory().mainFileCache.clearAll()
            }

        }


        val packageInfo = this.packageManager.getPackageInfo(this.packageName, 0)
        val textViewVersion = findViewById<TextView>(R.id.textViewVersion)
        textViewVersion.text = packageInfo.versionName

        val textViewLogout = findViewById<TextView>(R.id.textViewLogout)
        textViewLogout.onClick {
            showConfirmDialog("注销","是否退出当前帐号","确定") {
                SPManager.logout()
                finish()
                // The session is cleared and the screen closed before LogoutEvent is posted to the
                // default EventBus.
                EventBus.getDefault().post(LogoutEvent())
            }
        }


    }


}
