/*
 * Shows a screen that requests a verification code for a phone passed in through the intent,
 * checks the code the user types, then opens PasswordResetActivity and closes itself. onCreate
 * reads the type extra and hands control to unbindPhone or verifyPhone. Those two methods differ
 * only in which endpoint sends the code, which call checks it and which reset type is passed on. A
 * successful send starts a countdown in startCount that locks the send view. The countdown is held
 * in timer so that onDestroy can cancel it.
 */
package com.brilelia.sspaiandroid.activities.Me

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.os.CountDownTimer
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.TextView

import com.brilelia.sspaiandroid.R
import com.brilelia.sspaiandroid.activities.BaseActivity
import com.brilelia.sspaiandroid.services.UsageEvent
import com.brilelia.sspaiandroid.services.network.HttpClient
import com.brilelia.sspaiandroid.services.network.SessionIdBody
import com.brilelia.sspaiandroid.services.network.TokenBody
import com.brilelia.sspaiandroid.utils.AppUtils
import com.brilelia.sspaiandroid.utils.observeOnIO
import com.brilelia.sspaiandroid.utils.observeOnMain
import com.brilelia.sspaiandroid.utils.subscribeOnIO

import org.jetbrains.anko.onClick
import org.jetbrains.anko.toast

class CodeVerifyActivity : BaseActivity() {


    /**
     * The two public TYPE_ values select which flow onCreate wires up. The private keys name the
     * intent extras that the lazy properties read back.
     */
    companion object {
        val TYPE_UNBIND_PHONE = 1
        val TYPE_VERIFY_PHONE = 2

        private val EXTRA_TITLE = "extra_title"
        private val EXTRA_PHONE = "extra_phone"
        private val EXTRA_TYPE = "extra_type"

        /**
         * Despite its name, this returns nothing: it builds the intent with all three extras and
         * starts the activity at once from the given context.
         */
        fun newInstance(context: Context, phone: String, title: String, type: Int) {
            Intent(context, CodeVerifyActivity::class.java).apply {
                putExtra(EXTRA_PHONE, phone)
                putExtra(EXTRA_TITLE, title)
                putExtra(EXTRA_TYPE, type)
                context.startActivity(this)
            }
        }

        /**
         * Sets no type extra, so extraType falls back to 0. That value matches neither branch in
         * onCreate, so no send or confirm listener is attached. A null phone or title is simply
         * left out of the intent.
         */
        fun startTargetActivity(srcActivity: BaseActivity, phone: String? = null, title: String? = null) {
            val intent = Intent(srcActivity, CodeVerifyActivity::class.java)
            phone?.let { intent.putExtra(EXTRA_PHONE, phone) }
            title?.let { intent.putExtra(EXTRA_TITLE, title) }
            srcActivity.startActivity(intent)
        }
    }


    /**
     * Resolved on first access from the intent that started the activity. The result is null when
     * the extra was not supplied.
     */
    private val extraTitle: String? by lazy {
        intent.getStringExtra(EXTRA_TITLE)
    }

    private val extraPhone: String? by lazy {
        intent.getStringExtra(EXTRA_PHONE)
    }

    /**
     * A missing extra yields 0, which is neither TYPE_UNBIND_PHONE (1) nor TYPE_VERIFY_PHONE (2).
     */
    private val extraType: Int by lazy {
        intent.getIntExtra(EXTRA_TYPE, 0)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_code_verify)

        getLeftButton().visibility = View.VISIBLE

        getLeftButton().onClick {
            finish()
        }

        getTextViewTitle().text = extraTitle

        val tv = findViewById<TextView>(R.id.textViewContent)
        tv.text = "验证码已发送到 ${extraPhone} 请注意查收。有疑问请联系 feedback@support.example"

        // There is no else branch, so an unknown type leaves the send and confirm views without
        // click handlers.
        when(extraType) {
            TYPE_UNBIND_PHONE -> this.unbindPhone()
            TYPE_VERIFY_PHONE -> this.verifyPhone()
        }

        // A usage event is submitted on every creation, whatever the type.
        UsageEvent(key = "/setting/passcode", url = "/setting/passcode").submit()
    }


    /**
     * Wires the unbind flow. Tapping the send view asks the server for an unbind code. Tapping
     * confirm checks the typed code and moves on to the phone-reset screen.
     */
    private fun unbindPhone() {

        val tv = findViewById<TextView>(R.id.textViewSendCode)

        tv.setOnClickListener {
            // Resolves the session id first, then sends it in the code request. The response is
            // delivered on the main thread so that the toast and the countdown can touch views.
            AppUtils.verifySessionId(this@CodeVerifyActivity).observeOnIO()
                    .flatMap { HttpClient.api.sendUnbindCode(SessionIdBody(session_id = it)) }
                    .subscribeOnIO()
                    .observeOnMain()
                    .subscribe({
                        // The countdown starts only inside the response's verify block, so the
                        // send view stays enabled unless that block runs.
                        it.verify {
                            this.startCount()
                        }
                    }, {
                        // A failure with no message shows nothing.
                        it.message?.let { toast(it) }
                    })
        }

        val btn = findViewById<Button>(R.id.buttonConfirm)

        btn.setOnClickListener {

            val inputCode = findViewById<EditText>(R.id.editTextCode)

            // An empty field stops here with a hint toast, so no request is made.
            if (inputCode.length() == 0) {
                toast("请输入验证码")
                return@setOnClickListener
            }

            val unbindCode = findViewById<EditText>(R.id.editTextCode).text.toString()

            // The reset screen is opened, and this screen finished, only from within the verify
            // block of the check result.
            TokenBody(unbindCode).unBindCodeVerify {
                it.verify {
                    PasswordResetActivity.startInstance(this@CodeVerifyActivity, PasswordResetActivity.TYPE_RESET_PHONE)
                    this@CodeVerifyActivity.finish()
                }
            }

        }
    }

    /**
     * Follows the same flow as unbindPhone, but uses sendPhoneCode, resetPasswordCodeVerify and
     * TYPE_RESET_PASSWORD.
     */
    private fun verifyPhone() {
        val tv = findViewById<TextView>(R.id.textViewSendCode)

        tv.setOnClickListener {
            AppUtils.verifySessionId(this@CodeVerifyActivity).observeOnIO()
                    .flatMap { HttpClient.api.sendPhoneCode(SessionIdBody(session_id = it)) }
                    .subscribeOnIO()
                    .observeOnMain()
                    .subscribe({
                        it.verify {
                            this.startCount()
                        }
                    }, {
                        it.message?.let { toast(it) }
                    })
        }

        val btn = findViewById<Button>(R.id.buttonConfirm)

        btn.setOnClickListener {

            val inputCode = findViewById<EditText>(R.id.editTextCode)

            if (inputCode.length() == 0) {
                toast("请输入验证码")
                return@setOnClickListener
            }

            val verifyCode = findViewById<EditText>(R.id.editTextCode).text.toString()

            TokenBody(verifyCode).resetPasswordCodeVerify {
                it.verify {
                    PasswordResetActivity.startInstance(this@CodeVerifyActivity, PasswordResetActivity.TYPE_RESET_PASSWORD)
                    this@CodeVerifyActivity.finish()
                }
            }

        }
    }

    /**
     * Holds the running countdown so that onDestroy can cancel it. It is null until the first
     * successful send.
     */
    private var timer: CountDownTimer? = null

    /**
     * Cancelling first stops later ticks from writing to the views of a destroyed activity.
     */
    override fun onDestroy() {
        timer?.cancel()
        super.onDestroy()
    }

    // Disables the resend button for 60 seconds and shows the remaining time
    fun startCount() {
        // The countdown lasts 60000 ms and ticks once every 1000 ms. When it finishes, the send
        // view is enabled again with its retry label.
        timer = object : CountDownTimer(60 * 1000, 1000) {
            override fun onFinish() {
                findViewById<TextView>(R.id.textViewSendCode).text = "重发"
                findViewById<TextView>(R.id.textViewSendCode).isEnabled = true
            }

            override fun onTick(millisUntilFinished: Long) {
                // Integer division truncates, so 59990 ms remaining shows as 59s.
                findViewById<TextView>(R.id.textViewSendCode).text = "${millisUntilFinished / 1000}s"
                findViewById<TextView>(R.id.textViewSendCode).isEnabled = false
            }

        }

        timer?.start()
    }

}
