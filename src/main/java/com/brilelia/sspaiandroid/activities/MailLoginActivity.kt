/*
 * Runs an e-mail login screen on top of the phone login layout. onCreate hides the phone-only and
 * social-only views, turns the mobile field into an e-mail field and wires two actions. Login
 * checks that both fields are non-empty and then sends MailLoginBody. On a verified response it
 * stores the id, token and user info in SPManager and closes. The forget link sends a verification
 * code to the entered address and, once that is verified, opens ForgetActivity with it.
 */
package com.brilelia.sspaiandroid.activities

import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView

import com.qiniu.android.utils.StringUtils
import com.brilelia.sspaiandroid.R
import com.brilelia.sspaiandroid.services.SPManager
import com.brilelia.sspaiandroid.services.network.EmailBody
import com.brilelia.sspaiandroid.services.network.MailLoginBody

import org.jetbrains.anko.onClick
import org.jetbrains.anko.toast

class MailLoginActivity : BaseActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_login)

        // Reuse the login layout, hiding everything that only applies to phone or social login
        val tvRegister = findViewById<TextView>(R.id.textViewRegister)
        tvRegister.visibility = View.GONE
        val ivWechat = findViewById<ImageView>(R.id.imageViewWechat)
        ivWechat.visibility = View.GONE

        val ivMail = findViewById<ImageView>(R.id.imageViewMail)
        ivMail.visibility = View.GONE

        val ivWeibo = findViewById<ImageView>(R.id.imageViewWeibo)
        ivWeibo.visibility = View.GONE

        val tvOther = findViewById<TextView>(R.id.textViewOther)
        tvOther.visibility = View.GONE

        val tvLicense = findViewById<TextView>(R.id.textViewLicense)
        tvLicense.visibility = View.GONE

        val tvCode = findViewById<TextView>(R.id.textViewCountryCode)
        tvCode.visibility = View.GONE

        val ivDown = findViewById<ImageView>(R.id.imageViewArrowDown)
        ivDown.visibility = View.GONE

        // The mobile field takes the e-mail address here
        val editText = findViewById<EditText>(R.id.editTextMobile)
        editText.hint = "邮箱"

        val buttonLogin = findViewById<Button>(R.id.buttonLogin)
        buttonLogin.onClick {
            // Fields are read again at click time, so the latest input is sent.
            val email = findViewById<EditText>(R.id.editTextMobile).text.toString()
            val pwd = findViewById<EditText>(R.id.editTextPassword).text.toString()
            // Only an empty string is rejected here, so "  " passes, whereas the forget path below
            // also rejects blank input.
            if (email.isEmpty()) {
                toast("请先输入你的注册邮箱")
                // This leaves only the click lambda, not onCreate, so the listener stays attached
                // for the next tap.
                return@onClick
            }
            if (pwd.isEmpty()) {
                toast("请输入密码")
                return@onClick
            }
            MailLoginBody(email, pwd).mailLogin {
                it.verify {
                    // login runs before saveUserInfo, and both run before finish, so the stored
                    // session is in place when this screen closes.
                    SPManager.login(it.id, it.token)
                    SPManager.saveUserInfo(it.toUserInfo())
                    finish()
                }
            }
        }

        val tvForget = findViewById<TextView>(R.id.textViewForget)
        tvForget.onClick {
            val email = findViewById<EditText>(R.id.editTextMobile).text.toString()
            // isBlank treats whitespace-only input as missing, so "  " shows the prompt instead of
            // sending a code.
            if (StringUtils.isBlank(email)) {
                toast("请先输入你的注册邮箱")
            } else {
                EmailBody(email).sendVerifyCode {
                    it.verify {
                        // The qualified this names the activity as the Context, whatever receiver
                        // the nested lambdas carry.
                        ForgetActivity.startTargetActivity(this@MailLoginActivity, email)
                    }
                }
            }
        }
    }
}
