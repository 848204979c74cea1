/*
 * Lets a user signed in through a third-party account bind a mobile number to it. The avatar and
 * authId arrive as intent extras, and the country comes back from CountryActivity through
 * onActivityResult into countryModel, which both network requests read. Sending a code first
 * passes AppUtils.verifySessionId, then starts a 60-second countdown whose view tag blocks repeat
 * sends. A successful bind stores the token and user through SPManager and closes the screen.
 */
package com.brilelia.sspaiandroid.activities

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.os.CountDownTimer
import android.view.View
import android.widget.TextView

import com.brilelia.sspaiandroid.R
import com.brilelia.sspaiandroid.models.CountryModel
import com.brilelia.sspaiandroid.models.toCountry
import com.brilelia.sspaiandroid.services.network.SocialBindBody
import com.brilelia.sspaiandroid.services.network.VerifyBody
import com.brilelia.sspaiandroid.services.SPManager
import com.brilelia.sspaiandroid.utils.AppUtils

import kotlinx.android.synthetic.main.activity_login_bind.*

import org.jetbrains.anko.onClick
import org.jetbrains.anko.toast

class ThirdLoginBindActivity : BaseActivity() {

    companion object {
        /**
         * Both extras are put as strings, so bindMobile later has to parse authId into an Int.
         */
        fun startTargetActivity(srcActivity:BaseActivity, authId:String, avatar:String) {
            val intent = Intent(srcActivity, ThirdLoginBindActivity::class.java)
            intent.putExtra("avatar", avatar)
            intent.putExtra("authId", authId)
            srcActivity.startModalActivity(intent)
        }
    }

    /**
     * Holds a default model until a country is picked; its id goes into both the code request and
     * the bind request.
     */
    var countryModel:CountryModel = CountryModel()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_login_bind)

        textViewOther.onClick {
            this.finish()
        }
        imageViewArrowDown.onClick {

        }
        textViewCountryCode.onClick {
            CountryActivity.startTargetActivity(this)
        }
        imageViewClose.onClick {
            finishModal()
        }
        imageViewAvatar.setImageURI(this.intent.extras!!.getString("avatar"))
        buttonCreate.onClick {
            bindMobile()
        }
        textViewSendCode.onClick {
            if (it != null) {
                sendVerifyCode(it)
            }
        }
    }

    private fun sendVerifyCode(view: View) {
        val mobile = editTextMobile.text
        if (mobile.isEmpty()) {
            toast("请输入手机号")
            return
        }
        // a non-null tag means the countdown is still running
        if(view.tag == null) {
            // The code is requested only when the session check returns status 1; any other status
            // just shows a toast.
            AppUtils.verifySessionId(this) { statusCode, body ->
                if (statusCode == 1) {
                    body.let {
                        val sessionId = it["sessionID"] ?: ""
                        val country = countryModel.id
                        // The mobile number is read again here rather than reusing the earlier
                        // text, so it reflects the field when the session check completes.
                        VerifyBody(country, sessionId, editTextMobile.text.toString()).sendRegisterCode {
                            it.verify {
                                // The countdown starts only after the response passes verify, so a
                                // rejected request leaves the button usable.
                                startCount()
                            }
                        }
                    }
                } else {
                    toast("验证失败, 请重试")
                }
            }
        }
    }

    private fun bindMobile() {
        val account = editTextMobile.text.toString()
        val country = countryModel.id
        val password = editTextPassword.text.toString()
        val code = editTextCode.text.toString()
        // Integer.parseInt throws NumberFormatException when the authId extra is not a decimal
        // integer.
        val authId = Integer.parseInt(this.intent.extras!!.getString("authId"))

        val body = SocialBindBody(code, account, country, password, authId)
        body.send {
            it?.verify {
                toast("绑定成功")
                // The login is saved before finish so the next screen already sees the stored
                // token and user.
                SPManager.login(it.user.id, it.token)
                SPManager.saveUserInfo(it.user)
                this.finish()
            }
        }
    }

    fun startCount() {
        // Runs 60 seconds with one-second ticks. For example, a tick at 59,500 ms shows "59s"
        // because of integer division.
        val countDownTimer = object: CountDownTimer(60 * 1000, 1000) {
            override fun onFinish() {
                findViewById<TextView>(R.id.textViewSendCode).text = "发送验证码"
                findViewById<TextView>(R.id.textViewSendCode).tag = null
            }
            override fun onTick(millisUntilFinished: Long) {
                findViewById<TextView>(R.id.textViewSendCode).text = "${millisUntilFinished/1000}s"
                // Any non-null tag marks the countdown as running, and onFinish clears it to null
                // so sends work again.
                findViewById<TextView>(R.id.textViewSendCode).tag = "false"
            }
        }
        countDownTimer.start()
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (resultCode == Activity.RESULT_OK) {
            val country = data?.getStringExtra("country")
            // toCountry runs only when both the intent and the "country" extra are present.
            // Otherwise the current country is kept.
            val countryModel = if (data == null || country == null) null else country.toCountry()
            if (countryModel != null) {
                this.countryModel = countryModel
                findViewById<TextView>(R.id.textViewCountryCode).text = "+${countryModel.code}"
            }
            // When the returned "class" extra is "ForgetActivity", this modal closes as well.
            if ("ForgetActivity" == data?.getStringExtra("class")) {
                finishModal()
            }
        }
    }
}
