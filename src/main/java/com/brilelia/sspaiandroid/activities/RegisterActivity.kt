/*
 * Runs a two-step phone registration on the login layout, and the step depends on whether the
 * launching intent carries extras. The first launch collects a phone number and a verification
 * code. It requests the code and then relaunches itself with the mobile, the code and the country
 * id as extras. The second launch collects a nickname and a password, checks the username, and
 * then sends the registration. On success it stores the login and user info, posts
 * RegisterFinishEvent and finishes. The countryModel field is updated by onActivityResult, and the
 * send-code view's tag acts as a lock that the countdown timer holds.
 */
package com.brilelia.sspaiandroid.activities

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.os.CountDownTimer
import android.text.InputType
import android.view.View

import com.brilelia.sspaiandroid.R
import com.brilelia.sspaiandroid.models.CountryModel
import com.brilelia.sspaiandroid.models.toCountry
import com.brilelia.sspaiandroid.services.SPManager
import com.brilelia.sspaiandroid.services.network.HttpClient
import com.brilelia.sspaiandroid.services.network.RegisterBody
import com.brilelia.sspaiandroid.services.network.VerifyBody
import com.brilelia.sspaiandroid.event.RegisterFinishEvent
import com.brilelia.sspaiandroid.utils.AppUtils
import com.brilelia.sspaiandroid.utils.isAllNum
import com.brilelia.sspaiandroid.utils.isValidPhoneNum
import com.brilelia.sspaiandroid.utils.subscribeSafely

import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers

import kotlinx.android.synthetic.main.activity_login.*

import org.greenrobot.eventbus.EventBus
import org.jetbrains.anko.onClick
import org.jetbrains.anko.toast

class RegisterActivity : BaseActivity() {
    /**
     * Starts with id 1 and code "86". The id, not the dialling code, is what later goes out as
     * nationalCode and to VerifyBody.
     */
    var countryModel: CountryModel = CountryModel(1, "86", "中国")

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_login)
        layoutThirdPart.visibility = View.INVISIBLE
        textViewRegister.visibility = View.INVISIBLE
        textViewForget.visibility = View.INVISIBLE
        textViewOther.visibility = View.INVISIBLE
        textViewIntro.text = "欢迎你选择加入我们"

        // Non-null extras select the second step. Only the four-argument startTargetActivity adds
        // extras; the no-argument one leaves them null.
        if (intent.extras != null) {
            //Second step: nickname and password
            textViewCountryCode.visibility = View.GONE
            imageViewArrowDown.visibility = View.GONE
            buttonLogin.text = "完成"
            editTextMobile.hint = "请输入昵称"
            editTextPassword.hint = "请输入密码(不少于6位数)"
            imageViewClose.setBackgroundResource(R.drawable.back)
            buttonLogin.onClick {
                doLoginAction()
            }

        } else {
            textViewSendCode.visibility = View.VISIBLE
            textViewLicense.visibility = View.VISIBLE
            // Plain text input, so the verification code is shown rather than masked like a
            // password.
            editTextPassword.inputType = InputType.TYPE_CLASS_TEXT
            editTextPassword.hint = "请输入验证码"
            buttonLogin.text = "下一步"
            buttonLogin.onClick {
                // This only rejects empty or one-character input; the Next button does no phone
                // format check, unlike sendVerifyCode.
                if (editTextMobile.text.toString().length <= 1) {
                    toast("请输入手机号")
                    return@onClick
                }

                if (editTextPassword.text.toString().length <= 1) {
                    toast("请输入验证码")
                    return@onClick
                }

                // Opens a new instance of this activity for the second step; this instance is not
                // finished here and stays on the back stack.
                startTargetActivity(this,
                        editTextMobile.text.toString(),
                        editTextPassword.text.toString(),
                        countryModel.id)
            }

            textViewSendCode.onClick {
                if (it != null) {
                    sendVerifyCode(it)
                }
            }

            textViewLicense.onClick {
                val url = "https://brilelia.com/post/37739"
                val intent = Intent("android.intent.action.VIEW", Uri.parse(url))
                startActivity(intent)
            }

            textViewCountryCode.onClick {
                CountryActivity.startTargetActivity(this)
            }
        }

        imageViewClose.onClick { finish() }
    }

    private fun doLoginAction() {
        // The extras are non-null here because doLoginAction is only attached in the extras
        // branch; getInt yields 0 if the key is absent.
        val mobile = intent.extras.getString("mobile")
        val nationCode = intent.extras.getInt("nationalCode")
        val verifyCode = intent.extras.getString("verifyCode")
        val nickName = editTextMobile.text.toString()
        val password = editTextPassword.text.toString()

        // The nickname needs at least two characters and the password at least six.
        if (nickName.length <= 1)
        {
            toast("请输入昵称")
            return
        }

        if (password.length < 6)
        {
            toast("密码不能小于6位")
            return
        }

        // The nickname is checked on the IO thread and the result is handled on the main thread;
        // registration is sent only when error is 0, otherwise the server message or a fallback is
        // shown.
        HttpClient.api.checkUsername(nickName)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribeSafely {
                    if (it.error == 0)
                    {
                        RegisterBody(mobile, nickName, nationCode, verifyCode, password)
                                .send {
                                    // A null response is ignored silently, with no toast.
                                    it?.verify {
                                        toast("注册成功")
                                        SPManager.login(it.id, it.token)
                                        SPManager.saveUserInfo(it.toUserInfo())
                                        EventBus.getDefault().post(RegisterFinishEvent())
                                        finish()
                                    }
                                }
                    } else {
                        toast(it.msg ?: "请检查用户名")
                    }
                }
    }

    private fun sendVerifyCode(view: View) {
        val mobile = editTextMobile.text.toString()
        // Numbers for China must pass isValidPhoneNum, while other countries only need every
        // character to be a digit.
        if (countryModel.isChina() && !mobile.isValidPhoneNum())
        {
            toast("请输入合法的手机号码.")
            return
        }

        if (!countryModel.isChina() && !mobile.isAllNum()) {
            toast("请输入合法的手机号码.")
            return
        }

        // A non-null tag means the countdown is still running
        if (view.tag == null) {
            // The code is requested only when verifySessionId reports success as 1; a missing
            // sessionID becomes an empty string.
            AppUtils.verifySessionId(this) { success, dataMap ->
                if (success == 1) {
                    val sessionId = dataMap["sessionID"] ?: ""
                    VerifyBody(countryModel.id, sessionId, mobile).sendRegisterCode {
                        it.verify {
                            // The countdown, and with it the send lock, starts only after the send
                            // response passes verify.
                            startCount()
                        }
                    }
                } else {
                    toast("验证失败，请重试")
                }
            }
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Any OK result with a parsable "country" extra replaces countryModel, because requestCode
        // is not checked.
        if (resultCode == Activity.RESULT_OK) {
            val country = data?.getStringExtra("country")?.toCountry()
            if (country != null) {
                countryModel = country
                textViewCountryCode.text = "+" + country.code
            }
        }
    }

    private var timer: CountDownTimer? = null

    override fun onDestroy() {
        // Cancelling stops the tick callbacks from writing to views after the activity is gone.
        timer?.cancel()
        super.onDestroy()
    }

    internal fun startCount() {
        // Runs for 60 seconds with one-second ticks; while it runs, onTick keeps the tag non-null
        // so sendVerifyCode skips sending. It is cancelled when the screen is destroyed.
        timer = object: CountDownTimer(60 * 1000, 1 * 1000) {
            override fun onFinish() {
                textViewSendCode.text = "发送验证码"
                // Clearing the tag lets the next tap on the view send a code again.
                textViewSendCode.tag = null
            }

            override fun onTick(millisUntilFinished: Long) {
                // Integer division truncates the value, so 42,500 ms left shows "42s". Any
                // non-null tag blocks sending, so the value "false" itself is never read.
                textViewSendCode.text = "${millisUntilFinished/1000}s"
                textViewSendCode.tag = "false"
            }
        }.start()
    }

    companion object {
        fun startTargetActivity(srcActivity: BaseActivity) {
            srcActivity.startActivity(Intent(srcActivity, RegisterActivity::class.java))
        }

        /**
         * Callers in this activity pass countryModel.id as nationalCode.
         */
        fun startTargetActivity(srcActivity: Activity, mobile: String, verifyCode: String, nationalCode: Int) {
            val intent = Intent(srcActivity, RegisterActivity::class.java)
            intent.putExtra("mobile", mobile)
            intent.putExtra("nationalCode", nationalCode)
            intent.putExtra("verifyCode", verifyCode)
            srcActivity.startActivity(intent)
        }
    }
}
