/*
 * Runs a third-party sign-in through JShare and reports the result to one stored callback.
 * authLogin saves the callback and activity, builds a progress dialog and starts authorization
 * with mAuthListener, or finishes the activity when no platform is configured. Each listener
 * result is logged, may reach the callback, and posts message 1 to the handler, which shows any
 * message text as a toast and closes the dialog. All state lives in this single object, so a
 * second authLogin replaces the previous callback, activity and dialog.
 */
package com.brilelia.sspaiandroid.manager

import android.app.ProgressDialog
import android.os.Handler
import android.os.Message
import android.widget.Toast
import cn.jiguang.share.android.api.AuthListener
import cn.jiguang.share.android.api.JShareInterface
import cn.jiguang.share.android.api.Platform
import cn.jiguang.share.android.model.AccessTokenInfo
import cn.jiguang.share.android.model.BaseResponseInfo
import cn.jiguang.share.android.model.UserInfo
import cn.jiguang.share.android.utils.Logger
import com.brilelia.sspaiandroid.activities.BaseActivity

object SocialAuthLoginManager {

    /**
     * 授权结果回调：成功时传入平台名和授权信息，失败或取消时授权信息为 null
     */
    private var callback: ((platformName: String, authInfo: AccessTokenInfo?) -> Unit)? = null

    private var TAG = "SelectPlatActivity"
    private var progressDialog: ProgressDialog? = null
    /**
     * Set by each authLogin and used as the context for toasts and the dialog; onDestroy does not
     * clear it.
     */
    var mActivity: BaseActivity? = null
    private var type: Int = 0
    /**
     * The no-argument Handler binds to the looper of the thread that first initializes this
     * object, so that thread needs a looper, such as the main thread.
     */
    private var handler: Handler? = newHandler()

    /** Shows a result's toast, if it has one, and closes the progress dialog. */
    private fun newHandler(): Handler = object : Handler() {
        override fun handleMessage(msg: Message) {
            if (msg.obj != null) {
                Toast.makeText(mActivity, msg.obj as String, Toast.LENGTH_SHORT).show()
            }
            if (progressDialog != null) {
                if (progressDialog!!.isShowing) {
                    progressDialog!!.dismiss()
                }
            }
        }
    }

    /**
     * 第三方平台授权登录
     */
    fun authLogin(activity: BaseActivity, platform: String, callback: (platformName: String, authInfo: AccessTokenInfo?) -> Unit) {
        this.callback = callback
        mActivity = activity
        // onDestroy drops the handler; a new sign-in takes a new one.
        if (handler == null) handler = newHandler()
        progressDialog = ProgressDialog(mActivity)
        progressDialog!!.setTitle("请稍候")
        val authorize_platforms = JShareInterface.getPlatformList()
        // With a null or empty platform list the activity is finished and the callback is never
        // invoked.
        if (authorize_platforms == null || authorize_platforms.isEmpty()) {
            Toast.makeText(mActivity, "请检查配置文件是否正确", Toast.LENGTH_SHORT).show()
            mActivity?.finish()
        } else {
            // The dialog covers the wait; it closes only when a listener result reaches the
            // handler.
            progressDialog?.show()
            JShareInterface.authorize(platform, mAuthListener)
        }
    }

    fun onDestroy() {
        if (handler != null) {
            // Passing null removes every pending message, so no late toast shows after destroy.
            handler!!.removeCallbacksAndMessages(null)
            // Until the next authLogin makes a new handler, listener results skip the toast and
            // dialog dismissal.
            handler = null
        }
        if (progressDialog != null) {
            if (progressDialog!!.isShowing) {
                progressDialog!!.dismiss()
            }
        }
    }


    // action：1 授权，7 删除授权，8 获取个人信息
    internal var mAuthListener: AuthListener = object : AuthListener {

        override fun onComplete(platform: Platform, action: Int, data: BaseResponseInfo) {
            val str: String
            Logger.dd(TAG, "onComplete:$platform,action:$action,data:$data")
            when (action) {
                Platform.ACTION_AUTHORIZING -> {
                    str = "授权成功"
                    if (data is AccessTokenInfo) {
                        val expires_in = data.expiresIn
                        val openid = data.openid
                        Logger.dd(TAG, "openid:$openid,expiration:$expires_in")

                        // The callback fires only when the data is an AccessTokenInfo; other
                        // success data still closes the dialog but reaches no caller.
                        callback?.invoke(platform.name, data)
                    }
                }
                // Profile results are only logged and never passed to the callback.
                8 -> {
                    str = "获取个人信息成功"
                    if (data is UserInfo) {
                        val openid = data.openid
                        val nickname = data.name
                        val headimgurl = data.imageUrl
                        val sex = data.gender
                        val originUserData = data.originData
                        Logger.dd(TAG, "openid:$openid,name:$nickname,gender:$sex,imageUrl:$headimgurl")
                        Logger.dd(TAG, "originData:$originUserData")
                    }
                }
            }
            if (handler != null) {
                // This message carries no text, so the handler closes the dialog without a toast.
                val msg = handler!!.obtainMessage(1)
                msg.sendToTarget()
            }
        }

        override fun onError(platform: Platform, action: Int, errorCode: Int, error: Throwable?) {
            Logger.dd(TAG, "onError:$platform,action:$action,error:$error")
            var str: String? = null
            when (action) {
                Platform.ACTION_AUTHORIZING -> str = "授权失败"
                7 -> str = "删除授权失败"
                8 -> str = "获取个人信息失败"
            }

            if (handler != null) {
                val msg = handler!!.obtainMessage(1)
                // For example, an authorization failure with error message "x" and code 3 gives
                // "授权失败x---3".
                msg.obj = str + (if (error != null) error.message else "") + "---" + errorCode
                msg.sendToTarget()
            }
            // The first argument here is the throwable's string form, not the platform name.
            callback?.invoke("$error", null)
        }

        override fun onCancel(platform: Platform, action: Int) {
            Logger.dd(TAG, "onCancel:$platform,action:$action")
            var str: String? = null
            when (action) {
                Platform.ACTION_AUTHORIZING -> str = "取消授权"
                // Action 7 leaves the text null, so the handler only closes the dialog.
                7 -> {

                }
                8 -> str = "取消获取个人信息"
            }
            if (handler != null) {
                val msg = handler!!.obtainMessage(1)
                msg.obj = str
                msg.sendToTarget()
            }
            // The caller gets the action number in the text, such as "cancel: 1", with null auth
            // info.
            callback?.invoke("cancel: $action", null)
        }

    }
}
