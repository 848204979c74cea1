/*
 * Shows the account settings screen, with the user's email and phone and switches for binding
 * WeChat and Weibo accounts. On creation it wires the click handlers, then asks the server for the
 * social bindings and for the auth info. The social response is kept in socialResp, and its phone,
 * email and password flags decide where each later tap leads. Phone and password changes go
 * through a confirm dialog, a session check and a code request before CodeVerifyActivity opens,
 * while email goes through a password check. Binding runs a third-party login and then the server
 * bind call, and unbinding looks up the stored entry id for that platform.
 */
package com.brilelia.sspaiandroid.activities.Me

import android.content.Intent
import android.os.Bundle
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.Switch
import android.widget.TextView

import butterknife.bindView

import com.brilelia.sspaiandroid.R
import com.brilelia.sspaiandroid.activities.BaseActivity
import com.brilelia.sspaiandroid.manager.SocialAuthLoginManager
import com.brilelia.sspaiandroid.services.UsageEvent
import com.brilelia.sspaiandroid.services.network.HttpClient
import com.brilelia.sspaiandroid.services.network.IdBody
import com.brilelia.sspaiandroid.services.network.PasswordBody
import com.brilelia.sspaiandroid.services.network.SessionIdBody
import com.brilelia.sspaiandroid.services.network.apiresponse.ApiSocialResp
import com.brilelia.sspaiandroid.utils.AppUtils
import com.brilelia.sspaiandroid.utils.subscribeSafely

import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers

import cn.jiguang.share.android.model.AccessTokenInfo

import org.jetbrains.anko.toast

class AccountPasswordActivity: BaseActivity() {

    companion object {

        /**
         * Uses apply so that this is the source activity, which serves both as the Intent's
         * context and as the caller that launches the screen.
         */
        fun startTargetActivity(srcActivity: BaseActivity) {
            srcActivity.apply {
                startActivity(Intent(this, AccountPasswordActivity::class.java))
            }
        }

    }
    /**
     * Each bindView delegate looks up its view lazily, so none of these may be read before
     * setContentView in onCreate has run.
     */
    private val btnBack by bindView<ImageView>(R.id.btn_back)
    private val wechatUserName by bindView<TextView>(R.id.textViewWechatUsername)
    private val weiboUserName by bindView<TextView>(R.id.textViewWeiboUsername)
    internal val switchWeibo by bindView<Switch>(R.id.switchWeibo)
    internal val switchWechat by bindView<Switch>(R.id.switchWechat)
    private val viewMobile by bindView<FrameLayout>(R.id.viewMobile)
    private val viewEmail by bindView<FrameLayout>(R.id.viewMail)
    private val viewPassword by bindView<FrameLayout>(R.id.viewPassowrd)
    internal val textViewMobile by bindView<TextView>(R.id.textViewMobile)
    private val textViewMail by bindView<TextView>(R.id.textViewMail)
    /**
     * These match the type field of each entry in the social response. Only the first two drive
     * switches; entries of type 3 or 4 are matched but change nothing.
     */
    private val TYPE_WECHAT = 1 // 微信
    private val TYPE_WEIBO = 2 // 微博
    private val TYPE_TWITTER = 3 // Twitter
    private val TYPE_GITHUB = 4 // GitHub

    /**
     * Null until fetchUserSocialInfo succeeds. Every handler reads it with ?., so a missing
     * response counts as nothing bound and no password set.
     */
    private var socialResp: ApiSocialResp? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_acc_psw)

        // initViews runs after setContentView because it reads the bound views. The two fetches
        // are independent requests, and their results may arrive in either order.
        initViews()
        fetchUserSocialInfo()
        fetchUserAuthInfo()
        UsageEvent("/setting/account", "/setting/account").submit()
    }

    private fun initViews() {
        btnBack.setOnClickListener { finish()}
        viewEmail.setOnClickListener { onClickEmail() }
        viewMobile.setOnClickListener { onClickMobile() }
        viewPassword.setOnClickListener { onClickPassword() }
        switchWechat.setOnClickListener {
            // socialResp stays null until fetchUserSocialInfo returns, so a tap before then is
            // treated as having no bound phone, and the tap's toggle is put back.
            if (socialResp?.phone == 1) {
                if (switchWechat.isChecked) bindWechat() else unbindWechat()
            } else {
                toast("请先绑定手机，再操作第三方账号设置")
                switchWechat.isChecked = !switchWechat.isChecked
            }
        }
        switchWeibo.setOnClickListener {
            if (socialResp?.phone == 1) {
                if (switchWeibo.isChecked) bindWeibo() else unbindWeibo()
            } else {
                toast("请先绑定手机，再操作第三方账号设置")
                switchWeibo.isChecked = !switchWeibo.isChecked
            }
        }
    }

    /**
     * Fills the email and mobile rows, showing an empty string for a null field. The mobile
     * dialogs and CodeVerifyActivity read the number back from textViewMobile, so until this
     * returns they get whatever that row holds.
     */
    private fun fetchUserAuthInfo() {
        HttpClient.api.fetchAuthUserInfo()
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribeSafely {
                    textViewMail.text = it.email?: ""
                    textViewMobile.text = it.phone ?: ""
                }
    }

    /**
     * Stores the response and turns on the switch for each WeChat or Weibo entry, showing its
     * nickname. It only ever checks switches and never clears them, so after an unbind the unbind
     * handler turns its switch off itself. With two entries of one type the later nickname wins,
     * which matches the findLast lookup in the unbind methods.
     */
    private fun fetchUserSocialInfo() {
        HttpClient.api.fetchUserSocial()
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribeSafely{
                    socialResp = it
                    it.data.forEach { item ->
                        when(item.type) {
                            TYPE_WECHAT -> {
                                switchWechat.isChecked = true
                                wechatUserName.text = item.nickname
                            }
                            TYPE_WEIBO -> {
                                switchWeibo.isChecked = true
                                weiboUserName.text = item.nickname
                            }
                            TYPE_TWITTER -> {

                            }
                            TYPE_GITHUB -> {

                            }
                        }
                    }
                }
    }

    /**
     * With a phone bound and a password set, it confirms, checks the session, requests an unbind
     * code and opens code verification for changing the number. With a phone bound but no
     * password, it asks the user to set one first. With no phone, or no response yet, it goes
     * straight to the phone reset screen.
     */
    private fun onClickMobile() {

        // 如果绑定了手机
        if (socialResp?.phone == 1) {
            if (socialResp?.password == 1) {
                showConfirmDialog("验证身份","为了你的账号安全，使用 ${textViewMobile.text} 验证确认身份成功后进行下一步操作。有疑问请联系我们","发送验证码") {

                    // The callback's first argument is 1 on success, and the session ID read from
                    // body is sent when requesting the unbind code.
                    AppUtils.verifySessionId(this) { statusCode, body ->
                        if (statusCode == 1) {
                            val sessionId = body["sessionID"] ?: ""
                            showDialog()
                            // The progress dialog is also dismissed in doOnTerminate, so it closes
                            // when the request ends in an error as well as on success.
                            HttpClient.api.sendUnbindCode(SessionIdBody(sessionId))
                                    .subscribeOn(Schedulers.io())
                                    .observeOn(AndroidSchedulers.mainThread())
                                    .doOnTerminate {
                                        dismissDialog()
                                    }
                                    .subscribeSafely {
                                        dismissDialog()
                                        CodeVerifyActivity.newInstance(this, textViewMobile.text.toString(), "修改手机号码",CodeVerifyActivity.TYPE_UNBIND_PHONE)
                                    }
                        } else {
                            toast("验证失败，请重试")
                        }
                    }

                }
            } else {
                toast("请先点击 修改密码 设置账户密码")
            }

        } else {
            PasswordResetActivity.startInstance(this, PasswordResetActivity.TYPE_RESET_PHONE)
        }
    }

    /**
     * With an email bound and a password set, the entered password is checked through the nested
     * verify callbacks before the email reset screen opens. With an email but no password, the
     * user is told to set a password first. With no email bound, the reset screen opens without
     * any password check.
     */
    private fun onClickEmail() {

        if (socialResp?.email == 1) {
            if (socialResp?.password == 1) {
                showInputDialog("验证原密码", "为了保障您的账号安全，修改密码前请填写原密码", "验证") { password ->
                    PasswordBody(password).verify {
                        it.verify {
                            PasswordResetActivity.startInstance(this, PasswordResetActivity.TYPE_RESET_EMAIL)
                        }
                    }
                }
            } else {
                toast("请先点击 修改密码 设置账户密码")
            }
        } else {
            PasswordResetActivity.startInstance(this, PasswordResetActivity.TYPE_RESET_EMAIL)
        }
    }

    /**
     * Sends a phone code for the session and opens code verification of type TYPE_VERIFY_PHONE,
     * titled for a password change. Unlike the other rows, a missing phone stops here with a toast
     * instead of opening a reset screen.
     */
    private fun onClickPassword() {
        // Like the other handlers, only a phone flag of 1 goes on to verification.
        if (socialResp?.phone != 1) {
            toast("请先绑定手机")
            return
        }
        showConfirmDialog("验证身份","为了你的账号安全，使用 ${textViewMobile.text} 验证确认身份成功后进行下一步操作。有疑问请联系我们","发送验证码") {

            AppUtils.verifySessionId(this) { statusCode, body ->
                if (statusCode == 1) {
                    val sessionId = body["sessionID"] ?: ""
                    showDialog()
                    HttpClient.api.sendPhoneCode(SessionIdBody(sessionId))
                            .subscribeOn(Schedulers.io())
                            .observeOn(AndroidSchedulers.mainThread())
                            .doOnTerminate {
                                dismissDialog()
                            }
                            .subscribeSafely {
                                dismissDialog()
                                CodeVerifyActivity.newInstance(this, textViewMobile.text.toString(), "修改密码",CodeVerifyActivity.TYPE_VERIFY_PHONE)
                            }
                } else {
                    toast("验证失败,请重试")
                }
            }

        }

    }

    /**
     * The tap has already checked the switch, and this keeps it on only if both the login and the
     * server bind succeed. A null token from the login callback closes the dialog and turns the
     * switch back off, and the apply block is then skipped.
     */
    private fun bindWeibo() {

        showDialog()

        SocialAuthLoginManager.authLogin(this, "SinaWeibo") { _, authInfo: AccessTokenInfo? ->
            if (authInfo == null) {
                dismissDialog()
                switchWeibo.isChecked = false
            }
            authInfo?.apply {

                // openid and token come from the AccessTokenInfo receiver of apply. A network
                // error prints the trace and turns the switch off.
                HttpClient.api.weiboBind(openid, token)
                    .subscribeOn(Schedulers.io())
                    .doOnTerminate { dismissDialog() }
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe({
                        // A refused bind shows the server's message and leaves the switch off; a
                        // done one reloads the accounts, so an unbind here finds the new id.
                        switchWeibo.isChecked = it.error == 0
                        it.verify {
                            toast("绑定成功")
                            fetchUserSocialInfo()
                        }
                        dismissDialog()
                    }, {
                        it.printStackTrace()
                        switchWeibo.isChecked = false
                    })

            }

        }

    }

    private fun unbindWeibo() {

        // Uses the id of the last Weibo entry in the stored response. If there is none, no request
        // is made and the switch keeps the off state the tap gave it. Otherwise the switch is set
        // off again only inside the success callback of unBindSocial.
        val id = socialResp?.data?.findLast{  it.type == TYPE_WEIBO}?.id
        id?.let {
            showDialog()
            IdBody(it).unBindSocial {
                toast("解绑成功")
                dismissDialog()
                switchWeibo.isChecked = false
            }
        }

    }

    /**
     * Follows the same flow as bindWeibo with the WeChat platform name and bind call. The switch
     * ends checked only when the server reply has error 0.
     */
    private fun bindWechat() {

        showDialog()

        SocialAuthLoginManager.authLogin(this, "Wechat") { _, authInfo: AccessTokenInfo? ->
            if (authInfo == null) {
                dismissDialog()
                switchWechat.isChecked = false
            }
            authInfo?.apply {

                HttpClient.api.wechatBind(openid, token)
                    .subscribeOn(Schedulers.io())
                    .doOnTerminate { dismissDialog() }
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe({
                            switchWechat.isChecked = it.error == 0
                            it.verify {
                                toast("绑定成功")
                                fetchUserSocialInfo()
                            }
                            dismissDialog()
                        }, {
                            it.printStackTrace()
                            switchWechat.isChecked = false
                        })

            }

        }

    }

    private fun unbindWechat() {

        // Mirrors unbindWeibo for the last WeChat entry, and with no stored entry nothing is sent.
        val id = socialResp?.data?.findLast{  it.type == TYPE_WECHAT}?.id
        id?.let {
            showDialog()
            IdBody(it).unBindSocial {
                toast("解绑成功")
                dismissDialog()
                switchWechat.isChecked = false
            }
        }

    }
}
