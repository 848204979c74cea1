/*
 * Runs the login screen: mobile number plus verification code, a forgotten-password path, WeChat
 * and Weibo login, a jump to mail login, and a country picker. The country picked comes back
 * through onActivityResult into countryModel, which both the login button and the
 * forgotten-password request read. Each third-party login shows a dialog, gets an openid and token
 * from SocialAuthLoginManager, and posts them to the server. The reply either finishes login
 * through finishLogin or opens the bind screen. The dialog is dismissed on each of these paths.
 */
package com.brilelia.sspaiandroid.activities

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import com.brilelia.sspaiandroid.R
import com.brilelia.sspaiandroid.event.RegisterFinishEvent
import com.brilelia.sspaiandroid.manager.SocialAuthLoginManager
import com.brilelia.sspaiandroid.models.CountryModel
import com.brilelia.sspaiandroid.models.toCountry
import com.brilelia.sspaiandroid.services.SPManager
import com.brilelia.sspaiandroid.services.UsageEvent
import com.brilelia.sspaiandroid.services.network.HttpClient
import com.brilelia.sspaiandroid.services.network.MobileLoginBody
import com.brilelia.sspaiandroid.services.network.VerifyBody
import com.brilelia.sspaiandroid.utils.AppUtils
import com.brilelia.sspaiandroid.utils.isAllNum
import com.brilelia.sspaiandroid.utils.isValidPhoneNum
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers
import kotlinx.android.synthetic.main.activity_login.*
import org.greenrobot.eventbus.Subscribe
import org.jetbrains.anko.onClick
import org.jetbrains.anko.toast

class LoginActivity : BaseActivity() {

    /**
     * Starts as a default CountryModel and is replaced only when onActivityResult gets a "country"
     * extra that parses, so until then logins use the default model's id.
     */
    var countryModel = CountryModel()

    companion object {
        fun startTargetActivity(srcActivity:BaseActivity){
            var intent = Intent(srcActivity,LoginActivity::class.java)
            srcActivity.startModalActivity(intent)
        }
    }



    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_login)

        UsageEvent("/login","/login").submit()

        textViewRegister.onClick {
            RegisterActivity.startTargetActivity(this@LoginActivity)
        }

        textViewForget.onClick {
            sendUpdatePasswordCode()
        }

        imageViewWechat.onClick {
            wechatLogin()
        }

        imageViewWeibo.onClick {
            weiboLogin()
        }

        // The screen is finished before the mail login screen is launched with request code 0.
        imageViewMail.onClick {
            finish()
            var intent = Intent(this@LoginActivity,MailLoginActivity::class.java)
            startActivityForResult(intent,0)
        }

        //无操作
        imageViewArrowDown.onClick {
        }

        // The selected country is read in onActivityResult, which updates countryModel and the
        // code label.
        textViewCountryCode.onClick {
            CountryActivity.startTargetActivity(this@LoginActivity)
        }

        imageViewClose.onClick {
            finishModal()
        }

        buttonLogin.onClick {
            var mobile = editTextMobile.text.toString()
            // China numbers must pass isValidPhoneNum. Other countries only need isAllNum, so the
            // two checks never both apply to one number.
            if (countryModel.isChina() && mobile.isValidPhoneNum() == false){
                toast("请输入合法的手机号码.")
                return@onClick
            }
            if (countryModel.isChina() == false && mobile.isAllNum() == false){
                toast("请输入合法的手机号码.")
                return@onClick
            }
            // The model's id is sent, not its display code; the code is used only for the label.
            var countryCode = countryModel.id
            var verifyCode = editTextPassword.text.toString()
            var body = MobileLoginBody(mobile,countryCode,verifyCode)
            // On a verified reply the user id, token and user info are stored before the modal
            // closes.
            body.sendLogin {
                it.verify {
                    SPManager.login(it.user.id,it.token)
                    SPManager.saveUserInfo(it.user)
                    finishModal()
                }
            }
        }

    }

    /**
     * 忘记密码
     */
    private fun sendUpdatePasswordCode(){

        //先判断手机号码是否输入
        if (editTextMobile.text.length == 0){
            // Stops here so no verification session is started for an empty number.
            toast("请填写手机号码")
            return
        }

        AppUtils.verifySessionId(this@LoginActivity) { statusCode, map ->

            if (statusCode == 1){
                // A missing "sessionID" entry becomes an empty string and is still sent.
                var sessionId = map.get("sessionID") ?: ""
                var countryCode = countryModel.id
                var mobile = editTextMobile.text.toString()
                VerifyBody(countryCode, sessionId,mobile ).sendUpdatePasswordCode {
                    it.verify {
                        // The number is read again from the field and passed on with the country
                        // id, so the next screen gets what is shown now.
                        ForgetActivity.startTargetActivity(this@LoginActivity,editTextMobile.text.toString(),countryModel.id)
                        finish()
                    }
                }
            }else{
                toast("验证失败，请重试")
            }
        }
    }


    /**
     * 微信登录
     */
    private fun wechatLogin(){
        showDialog()

        SocialAuthLoginManager.authLogin(this@LoginActivity,"Wechat"){ bean,model ->
            if (model == null){
                dismissDialog()
            }

            if (model != null){

                HttpClient.api.wechatLogin(model.openid,model.token)
                        .subscribeOn(Schedulers.io())
                        .observeOn(AndroidSchedulers.mainThread()).subscribe ({
                            // bind_flag true means the social account is already linked, so login
                            // finishes with the returned id and token. Otherwise the bind screen
                            // gets the oauth_id and avatar.
                            if (it.bind_flag){
                                finishLogin(it.id,it.token)
                            }else{
                                ThirdLoginBindActivity.startTargetActivity(this@LoginActivity,it.oauth_id,it.avatar)
                            }
                            dismissDialog()
                        }, {
                            it.printStackTrace()
                            dismissDialog()
                        })
            }
        }

    }


    /**
     * The uid and token are stored before the user info is fetched. If the fetch fails, the error
     * handler is empty: the login stays stored and the screen stays open.
     */
    fun finishLogin(uid:Int,token:String){
        SPManager.login(uid,token)
        HttpClient.api.fetchUserInfo(uid).subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread()).subscribe ({
                    SPManager.saveUserInfo(it)
                    finishModal()
                }, {

                })
    }

    /**
     * 微博登录
     */
    private fun weiboLogin(){
        showDialog()

        // Same flow as wechatLogin, with "SinaWeibo" as the platform and the weiboLogin endpoint.
        SocialAuthLoginManager.authLogin(this@LoginActivity,"SinaWeibo"){ bean,model ->
            if (model == null){
                dismissDialog()
            }

            if (model != null){

                HttpClient.api.weiboLogin(model.openid,model.token)
                        .subscribeOn(Schedulers.io())
                        .observeOn(AndroidSchedulers.mainThread()).subscribe ({
                            if (it.bind_flag){
                                finishLogin(it.id,it.token)
                            }else{
                                ThirdLoginBindActivity.startTargetActivity(this@LoginActivity,it.oauth_id,it.avatar)
                            }
                            dismissDialog()
                        }, {
                            it.printStackTrace()
                            dismissDialog()
                        })
            }
        }

    }

    /**
     * EventBus handler: a finished registration closes this login modal too.
     */
    @Subscribe
    fun onRegisgerFinished(eventRegisterFinishEvent: RegisterFinishEvent){
        finishModal()
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        // requestCode is not checked, so any OK result with a "country" extra updates the country.
        if (resultCode == Activity.RESULT_OK){
            var model = data?.getStringExtra("country")?.toCountry()

            if (model != null){
                countryModel = model
                // The label shows the code with a plus sign, e.g. code 86 becomes "+86".
                textViewCountryCode.text = "+${model.code}"
            }
        }
    }

    /**
     * The default back handling runs first, then finishModal.
     */
    override fun onBackPressed() {
        super.onBackPressed()
        finishModal()
    }
}
