/*
 * Runs one of three account-editing screens chosen by an integer extra: password change, phone
 * rebinding or email change. All three share one layout, and each mode relabels its two text
 * fields and its send-code link. onCreate reads the type and calls one setup method. That method
 * wires click listeners that call the network bodies and finish the activity inside their verify
 * callbacks. Phone mode gets its country from CountryActivity through onActivityResult into
 * countryModel. Both code-sending modes call startCount after a successful send, and onDestroy
 * cancels that timer.
 */
package com.brilelia.sspaiandroid.activities.Me

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.os.CountDownTimer
import android.text.InputType
import android.view.View

import com.brilelia.sspaiandroid.R
import com.brilelia.sspaiandroid.activities.BaseActivity
import com.brilelia.sspaiandroid.activities.CountryActivity
import com.brilelia.sspaiandroid.models.CountryModel
import com.brilelia.sspaiandroid.models.toCountry
import com.brilelia.sspaiandroid.services.network.EmailBody
import com.brilelia.sspaiandroid.services.network.HttpClient
import com.brilelia.sspaiandroid.services.network.MailLoginBody
import com.brilelia.sspaiandroid.services.network.MobileLoginBody
import com.brilelia.sspaiandroid.services.network.VerifyBody
import com.brilelia.sspaiandroid.services.network.apiresponse.FetchResult
import com.brilelia.sspaiandroid.utils.AppUtils
import com.brilelia.sspaiandroid.utils.observeOnIO
import com.brilelia.sspaiandroid.utils.observeOnMain
import com.brilelia.sspaiandroid.utils.subscribeOnIO

import kotlinx.android.synthetic.main.activity_reset.*

import org.jetbrains.anko.onClick
import org.jetbrains.anko.toast

class PasswordResetActivity : BaseActivity() {

    /**
     * The three type constants are the only values onCreate acts on, and startInstance is the
     * entry point that stores one under EXTRA_TYPE.
     */
    companion object {
        private val EXTRA_TYPE = "extra_type"

        val TYPE_RESET_PASSWORD = 1
        val TYPE_RESET_PHONE = 2
        val TYPE_RESET_EMAIL = 3

        fun startInstance(context: Context, type: Int) {
            val intent = Intent(context, PasswordResetActivity::class.java)
            intent.putExtra(EXTRA_TYPE, type)
            context.startActivity(intent)
        }
    }

    /**
     * Lazy, so the intent is read only when onCreate first uses it; the !! means starting this
     * activity without any extras throws, so callers should go through startInstance.
     */
    private val extraType by lazy {
        intent.extras!!.getInt(EXTRA_TYPE)
    }


    /**
     * Holds the selected country, whose id goes into both the code request and the bind request;
     * until a country comes back from CountryActivity, the default model's id is sent.
     */
    var countryModel = CountryModel()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_reset)

        leftButton.visibility = View.VISIBLE
        leftButton.onClick {
            finish()
        }

        // A type outside the three constants leaves only the back button wired.
        when (extraType) {
            TYPE_RESET_EMAIL -> {
                resetEmail()
            }

            TYPE_RESET_PHONE -> {
                resetMobile()
            }

            TYPE_RESET_PASSWORD -> {
                resetPassword()
            }
        }
    }

    private fun resetPassword() {
        textViewTitle.text = "修改密码"
        buttonConfirm.onClick {
            // Once both fields match, only the confirmation field's text is put in the request
            // body.
            if (editTextPassword.text.toString() == editTextPasswordConfirm.text.toString()) {
                MailLoginBody(hashed_password = editTextPasswordConfirm.text.toString()).updatePassword {
                    it.verify {
                        toast("修改成功")
                        finish()
                    }
                }
            } else {
                toast("密码不一致")
            }
        }
    }

    private fun resetMobile() {
        editTextPassword.hint = "请输入新手机号"
        textViewTitle.text = editTextPassword.text
        editTextPassword.inputType = InputType.TYPE_CLASS_NUMBER

        editTextPasswordConfirm.hint = "请输入验证码"
        textViewSendCode.visibility = View.VISIBLE
        editTextPasswordConfirm.inputType = InputType.TYPE_CLASS_TEXT

        textViewCountryCode.visibility = View.VISIBLE
        textViewCountryCode.onClick {
            CountryActivity.startTargetActivity(this@PasswordResetActivity)
        }

        textViewSendCode.setOnClickListener {
            // Fetches a session id on IO, then flatMap feeds it into the bind-phone code request
            // along with the chosen country id and the typed number; the result is observed on the
            // main thread so the toast and countdown can touch views.
            AppUtils.verifySessionId(this@PasswordResetActivity)
                    .subscribeOnIO()
                    .observeOnIO()
                    .flatMap {
                        HttpClient.api.sendBindPhoneCode(VerifyBody(countryModel.id, it, editTextPassword.text.toString()))
                    }
                    .observeOnMain()
                    .subscribe({ _: FetchResult<Unit> ->
                        toast("发送成功")
                        startCount()
                    }, { e: Throwable ->
                        e.printStackTrace()
                        e.message?.let {
                            toast(it)
                        }
                    })
        }

        buttonConfirm.setOnClickListener {
            // The fields are checked in order, so an empty phone number is reported before an
            // empty code.
            if (editTextPassword.text.isEmpty()) {
                toast("手机号不能为空")
            } else if (editTextPasswordConfirm.text.isEmpty()) {
                toast("验证码不能为空")
            } else {
                MobileLoginBody(phone = editTextPassword.text.toString(), token = editTextPasswordConfirm.text.toString(), national_area_id = countryModel.id)
                        .bindMobile {
                            it.verify {
                                toast("绑定成功")
                                finish()
                            }
                        }
            }
        }
    }

    private fun resetEmail() {
        editTextPassword.hint = "请输入新邮箱"
        textViewTitle.text = editTextPassword.text
        editTextPassword.inputType = InputType.TYPE_CLASS_TEXT

        editTextPasswordConfirm.hint = "请输入验证码"
        textViewSendCode.visibility = View.VISIBLE
        editTextPasswordConfirm.inputType = InputType.TYPE_CLASS_TEXT

        // Unlike phone mode, no session id or country is involved here; the typed email alone is
        // passed to the send-code request.
        textViewSendCode.setOnClickListener {
            EmailBody(editTextPassword.text.toString()).sendUpdateCode {
                it.verify {
                    toast("发送成功")
                    startCount()
                }
            }
        }

        buttonConfirm.setOnClickListener {
            if (editTextPassword.text.isEmpty()) {
                toast("邮箱不能为空")
            } else if (editTextPasswordConfirm.text.isEmpty()) {
                toast("验证码不能为空")
            } else {
                // Only the verification code goes into this body; the new email typed above is
                // used only by the send-code request.
                MailLoginBody(verify_code = editTextPasswordConfirm.text.toString()).updateEmail {
                    it.verify {
                        toast("邮箱更新成功")
                        finish()
                    }
                }
            }
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // requestCode is not checked, so any OK result carrying a "country" string updates the
        // selection; a null extra or a null toCountry result leaves countryModel unchanged.
        if (resultCode == RESULT_OK) {
            data?.getStringExtra("country")?.let {
                it.toCountry()
            }?.let {
                countryModel = it
                textViewCountryCode.text = "+${it.code}"
            }
        }
    }

    /**
     * Kept so onDestroy can cancel a running countdown before the activity's views go away.
     */
    private var timer: CountDownTimer? = null

    override fun onDestroy() {
        timer?.cancel()
        super.onDestroy()
    }

    fun startCount() {
        // Counts 60 000 ms in 1 000 ms steps, and the label shows whole seconds by integer
        // division; for example, 42 750 ms left shows "42s". The link stays disabled until
        // onFinish restores its text and re-enables it.
        timer = object : CountDownTimer(60 * 1000.toLong(), 1000) {
            override fun onTick(millisUntilFinished: Long) {
                textViewSendCode.text = "${millisUntilFinished / 1000}s"
                textViewSendCode.isEnabled = false
            }

            override fun onFinish() {
                textViewSendCode.text = "发送验证码"
                textViewSendCode.isEnabled = true
            }


        }.start()
    }



}
