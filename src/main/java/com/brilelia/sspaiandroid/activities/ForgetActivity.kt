/*
 * Resets a password with a verification code, for either a mobile number or an email address. The
 * two startTargetActivity overloads set either mobile plus nationalId or email, and onCreate shows
 * whichever identifier it received. Clicking the login view checks the code, the password and the
 * confirmation in that order, stopping with a toast at the first failure. It then sends the mobile
 * or email request. A successful response logs the user in through SPManager with the returned id
 * and token, stores the user info and closes the screen.
 */
package com.brilelia.sspaiandroid.activities

import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.EditText
import android.widget.TextView
import com.qiniu.android.utils.StringUtils
import com.brilelia.sspaiandroid.R
import com.brilelia.sspaiandroid.services.SPManager
import com.brilelia.sspaiandroid.services.network.HttpClient
import com.brilelia.sspaiandroid.services.network.MailLoginBody
import com.brilelia.sspaiandroid.services.network.MobileLoginBody
import com.brilelia.sspaiandroid.services.network.apiresponse.ApiUserResponse
import com.brilelia.sspaiandroid.utils.observeOnMain
import com.brilelia.sspaiandroid.utils.subscribeOnIO
import com.brilelia.sspaiandroid.utils.subscribeSafely
import io.reactivex.Observable
import org.jetbrains.anko.onClick
import org.jetbrains.anko.toast

class ForgetActivity : BaseActivity() {
    companion object {
        /**
         * The numeric nationalId goes with the mobile number into the mobile reset request.
         */
        fun startTargetActivity(srcActivity: BaseActivity, mobile: String, nationalId: Int) {
            val intent = Intent(srcActivity, ForgetActivity::class.java)
            intent.putExtra("mobile", mobile)
            intent.putExtra("nationalId", nationalId)
            srcActivity.startActivityForResult(intent, 0)
        }
        fun startTargetActivity(srcActivity: BaseActivity, email: String) {
            val intent = Intent(srcActivity, ForgetActivity::class.java)
            intent.putExtra("email", email)
            srcActivity.startActivityForResult(intent, 0)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_forget)

        leftButton.visibility = View.VISIBLE
        textViewTitle.visibility = View.VISIBLE
        val mobile = intent.extras!!.getString("mobile")
        // Bundle.getInt returns 0 when the extra is missing, as it is for launches with an email.
        val nationalId: Int = intent.extras!!.getInt("nationalId")
        val email = intent.extras!!.getString("email")
        if (mobile != null) {
            findViewById<TextView>(R.id.textViewMobile).text = mobile
        }
        if (email != null) {
            // Both identifiers share one text view, so if both extras were present the email would
            // be shown.
            findViewById<TextView>(R.id.textViewMobile).text = email
        }
        leftButton.onClick {
            finish()
        }
        textViewTitle.text = "忘记密码"

        findViewById<TextView>(R.id.textViewLogin).onClick {
            val code = findViewById<EditText>(R.id.editTextCode).text.toString()
            if (StringUtils.isBlank(code)) {
                toast("请输入验证码")
                return@onClick
            }
            val password = findViewById<EditText>(R.id.editTextPassword).text.toString()
            val passwordConfirm = findViewById<EditText>(R.id.editTextPasswordConfirm).text.toString()
            when {
                StringUtils.isBlank(password) -> {
                    toast("请输入密码")
                    return@onClick
                }
                // The confirmation must be non-blank and equal to the password, and a mismatch
                // gets the same toast as an empty field.
                StringUtils.isBlank(passwordConfirm) || passwordConfirm != password -> {
                    toast("请确认密码")
                    return@onClick
                }
                else -> {
                    var req: Observable<ApiUserResponse>
                    // The mobile extra picks the endpoint: when it is blank the email request is
                    // used, otherwise the mobile request with nationalId.
                    if (StringUtils.isBlank(mobile) == true) {
                        req = HttpClient.api.findMyEmail(MailLoginBody(email, password, code))
                    } else {
                        req = HttpClient.api.findMyPassword(MobileLoginBody(mobile, nationalId, password, code))
                    }
                    // The progress dialog appears on subscription and is dismissed on termination,
                    // whether the request completes or fails.
                    req.subscribeOnIO()
                            .doOnSubscribe { showDialog() }
                            .doOnTerminate { dismissDialog() }
                            .observeOnMain()
                            .subscribeSafely {
                                SPManager.login(it.user.id, it.token)
                                SPManager.saveUserInfo(it.user)
                                toast("登录成功")
                                // No result is set before finishing, so the caller's
                                // onActivityResult receives no data.
                                finish()
                            }
                }
            }
        }
    }
}
