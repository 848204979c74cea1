/*
 * Builds the account tab: a header showing the signed-in user's name, avatar and badge, and a row
 * of entries that open profile, purchases, coupons, favorites, feedback mail and settings. The
 * fragment is on the EventBus from onCreate to onDestroy, and login and logout events redraw the
 * header through refresh. Every entry except feedback goes through loginCheck, which posts
 * LoginActivityPresentEvent instead of running the action while nobody is logged in. Each onResume
 * reloads the user from the server, stores it in SPManager and then redraws, which is the only
 * path that passes a user to refresh.
 */
package com.brilelia.sspaiandroid.fragments

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView

import butterknife.bindView

import com.facebook.drawee.view.SimpleDraweeView
import com.brilelia.sspaiandroid.R
import com.brilelia.sspaiandroid.activities.Me.FavoriteActivity
import com.brilelia.sspaiandroid.activities.Me.ProfileActivity
import com.brilelia.sspaiandroid.activities.Me.PurchasedActivity
import com.brilelia.sspaiandroid.activities.Me.SettingActivity
import com.brilelia.sspaiandroid.activities.MainTabActivity
import com.brilelia.sspaiandroid.activities.MyCouponActivity
import com.brilelia.sspaiandroid.event.LoginActivityPresentEvent
import com.brilelia.sspaiandroid.event.LoginEvent
import com.brilelia.sspaiandroid.event.LogoutEvent
import com.brilelia.sspaiandroid.event.ShowUserPersonalPageEvent
import com.brilelia.sspaiandroid.services.SPManager
import com.brilelia.sspaiandroid.services.network.HttpClient
import com.brilelia.sspaiandroid.services.network.apiresponse.ApiUserInfo
import com.brilelia.sspaiandroid.utils.loginUserId
import com.brilelia.sspaiandroid.utils.SystemUtil

import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.functions.Consumer
import io.reactivex.schedulers.Schedulers

import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.jetbrains.anko.onClick

class MeFragment : BaseFragment() {

    /**
     * Looked up through bindView on first read rather than at construction, so it is first touched
     * in onViewCreated, once the layout exists.
     */
    private val viewCoupon: FrameLayout by bindView(R.id.view_coupon)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Registration here is paired with the unregister in onDestroy, so the subscriber methods
        // below stay active for the fragment's whole lifetime.
        EventBus.getDefault().register(this)
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_me, container, false)
    }

    override fun onDestroy() {
        super.onDestroy()
        EventBus.getDefault().unregister(this)
    }

    @Suppress("UNUSED_PARAMETER")
    @Subscribe
    fun onLogoutEvent(event: LogoutEvent) {
        // Called without a user, so the header text and avatar change but the badge keeps its last
        // visibility.
        refresh()
    }

    @Subscribe
    fun onLogInEvent(loginEvent: LoginEvent) {
        // A LoginEvent with a null user leaves the header untouched.
        if (loginEvent.user != null) {
            refresh()
        }
    }

    /**
     * The block runs only while SPManager reports a login; otherwise it is dropped and only the
     * login screen request is posted.
     */
    private fun loginCheck(block: () -> Unit) {
        if (SPManager.isLogin()) {
            block()
        } else {
            EventBus.getDefault().post(LoginActivityPresentEvent())
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        this.view!!.findViewById<RelativeLayout>(R.id.viewUserArea).onClick {
            loginCheck {
                startActivity(Intent(activity, ProfileActivity::class.java))
            }
        }

        this.view!!.findViewById<FrameLayout>(R.id.viewProfile).onClick {
            loginCheck {
                EventBus.getDefault().post(ShowUserPersonalPageEvent(SPManager.getCurrentId()))
            }
        }

        this.view!!.findViewById<FrameLayout>(R.id.viewPurchase).onClick {
            loginCheck {
                PurchasedActivity.startTargetActivity(activity!!)
            }
        }

        viewCoupon.setOnClickListener {
            loginCheck {
                startActivity(Intent(context, MyCouponActivity::class.java))
            }
        }



        this.view!!.findViewById<FrameLayout>(R.id.viewFavorite).onClick {
            loginCheck {
                // Opens favorites with the context held by MainTabActivity instead of this
                // fragment's activity.
                val mTabContext = MainTabActivity.mTabContext!!
                FavoriteActivity.startTargetActivity(mTabContext)
            }
        }

        this.view!!.findViewById<FrameLayout>(R.id.viewFeedback).onClick {
            // Feedback is not wrapped in loginCheck, so it works while logged out.
            val deviceBrand = SystemUtil.getDeviceBrand()
            val systemModel = SystemUtil.getSystemModel()
            val systemLanguage = SystemUtil.getSystemLanguage()
            val systemVersion = SystemUtil.getSystemVersion()
            val appVersionName = SystemUtil.getAppVersionName(context!!)
            val suggestion = "请尽可能详细地描述您的建议或遇到的问题。感谢！"

            // The mail subject is the five values joined by single spaces, for example brand "A",
            // model "B", language "en", version "13" and app "2.1" give "A B en 13 2.1".
            val deviceInfo = deviceBrand + " " + systemModel + " " + systemLanguage + " " + systemVersion + " " + appVersionName
            val emailIntent = Intent(Intent.ACTION_SENDTO)
            // ACTION_SENDTO with a mailto: URI limits the chooser to apps that handle mail.
            emailIntent.data = Uri.parse("mailto:")

            emailIntent.putExtra(Intent.EXTRA_EMAIL, arrayOf("feedback@mail.example"))
            emailIntent.putExtra(Intent.EXTRA_SUBJECT, deviceInfo)
            emailIntent.putExtra(Intent.EXTRA_TEXT, suggestion)

            startActivity(Intent.createChooser(emailIntent, "Send mail using..."))

        }
        this.view!!.findViewById<FrameLayout>(R.id.viewSettings).onClick {
            loginCheck {
                startActivity(Intent(context, SettingActivity::class.java))
            }
        }
    }

    /**
     * The user argument only drives the badge; name and avatar always come from SPManager's stored
     * user.
     */
    private fun refresh(user: ApiUserInfo? = null) {
        if (SPManager.isLogin()) {
            view!!.findViewById<TextView>(R.id.textViewUserName).text = SPManager.getCurrentUser().nickname
            view!!.findViewById<TextView>(R.id.textViewDesc).text = "查看和编辑个人资料"
            view!!.findViewById<SimpleDraweeView>(R.id.imageViewAvatar).setImageURI(SPManager.getCurrentUser().displayAvatar)

            if (user != null) {
                // A power_plus_flag of 1 shows the badge; any other value hides it with INVISIBLE,
                // which keeps its space in the layout.
                view!!.findViewById<ImageView>(R.id.powerBadge).visibility = if (user.power_plus_flag == 1) View.VISIBLE else View.INVISIBLE
            }
        } else {
            view!!.findViewById<TextView>(R.id.textViewUserName).text = "登录"
            view!!.findViewById<TextView>(R.id.textViewDesc).text = "更多以后更多功能"
            view!!.findViewById<SimpleDraweeView>(R.id.imageViewAvatar).setImageResource(R.drawable.avatar_big)
        }
    }

    override fun onResume() {
        super.onResume()
        if (SPManager.isLogin()) {
            // Skipped when logged out, so a logged-out header is only redrawn by the logout event.
            HttpClient.api.fetchUserInfo(loginUserId().toInt())
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(Consumer {
                    // Saving first means refresh reads the fresh nickname and avatar back out of
                    // SPManager.
                    SPManager.saveUserInfo(it)
                    refresh(it)
                }, Consumer {
                    // On failure the stack trace is printed and the header keeps what it showed
                    // before.
                    it.printStackTrace()
                })
        }
    }
}
