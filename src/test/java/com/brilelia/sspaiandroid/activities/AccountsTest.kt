/*
 * Drives the sign-in flows through their activities against TestServer. It covers phone sign-in
 * with a country code picked in CountryActivity, a wrong password and a malformed number, mail
 * sign-in, two-step registration, WeChat and Weibo sign-in, and resetting a forgotten password by
 * phone and by mail. It also checks signing out from the settings screen. Each test starts signed
 * out, and the @After hook clears any social token a test set through
 * JShareInterface.testAuthorizedToken. New accounts get phone numbers derived from
 * System.nanoTime, while the fixed users 1 to 4 come from the server's data. Results are read from
 * SPManager, from the server's store and from the latest toast.
 */
package com.brilelia.sspaiandroid.activities

import android.app.Activity
import android.content.DialogInterface
import android.support.v7.app.AlertDialog
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.SearchView
import android.widget.TextView
import com.brilelia.sspaiandroid.R
import com.brilelia.sspaiandroid.TestServer
import com.brilelia.sspaiandroid.register
import com.brilelia.sspaiandroid.clickText
import com.brilelia.sspaiandroid.activities.Me.SettingActivity
import com.brilelia.sspaiandroid.manager.SocialAuthLoginManager
import com.brilelia.sspaiandroid.services.SPManager
import cn.jiguang.share.android.model.AccessTokenInfo
import cn.jiguang.share.android.api.JShareInterface
import com.brilelia.sspaiandroid.started
import com.brilelia.sspaiandroid.texts
import com.brilelia.sspaiandroid.waitUntil
import com.malinskiy.superrecyclerview.SuperRecyclerView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class AccountsTest {

    @Before
    fun startServer() {
        TestServer.server
        SPManager.logout()
    }

    /**
     * These helpers type into a view or click it by id on any activity.
     */
    private fun Activity.type(id: Int, text: String) = findViewById<EditText>(id).setText(text)

    private fun Activity.click(id: Int) = findViewById<View>(id).performClick()

    @Test
    fun signsInWithPhoneAndTheCountryPickedFromTheSearchableList() {
        val login = Robolectric.buildActivity(LoginActivity::class.java).setup().get()
        // The country-code view starts CountryActivity for a result, and the search filters the
        // list by dialling code. "852" leaves only one entry, while "86" matches both +86 and
        // +886.
        login.click(R.id.textViewCountryCode)
        val pick = shadowOf(login).nextStartedActivityForResult
        val countries = Robolectric.buildActivity(CountryActivity::class.java, pick.intent).setup().get()
        val list = countries.findViewById<SuperRecyclerView>(R.id.countriesRecyclerView).recyclerView
        waitUntil { texts(list).contains("中国香港") }
        countries.findViewById<SearchView>(R.id.searchViewCountry).setQuery("852", false)
        waitUntil { texts(list) == listOf("中国香港", "+852") }
        countries.findViewById<SearchView>(R.id.searchViewCountry).setQuery("86", false)
        waitUntil { texts(list) == listOf("中国", "+86", "中国台湾", "+886") }
        // Clicking the first row sets CountryActivity's result. The two screens were built
        // separately, so receiveResult hands that result back to the sign-in screen by hand.
        list.getChildAt(0).performClick()
        shadowOf(login).receiveResult(pick.intent, shadowOf(countries).resultCode, shadowOf(countries).resultIntent)
        assertEquals("+86", login.findViewById<TextView>(R.id.textViewCountryCode).text.toString())

        // Server user 1 signs in with this phone and "secret1", and that user's nickname is Ada.
        login.type(R.id.editTextMobile, "13800000001")
        login.type(R.id.editTextPassword, "secret1")
        login.click(R.id.buttonLogin)
        waitUntil { SPManager.isLogin() }
        assertEquals(1, SPManager.getCurrentId())
        assertEquals("Ada", SPManager.getCurrentUser().nickname)
    }

    @Test
    fun aWrongPasswordShowsTheServersMessage() {
        Robolectric.buildActivity(MainTabActivity::class.java).setup()
        val login = Robolectric.buildActivity(LoginActivity::class.java).setup().get()
        login.type(R.id.editTextMobile, "13800000001")
        login.type(R.id.editTextPassword, "wrong-password")
        login.click(R.id.buttonLogin)
        // The toast shows the message the server sent for the refused sign-in.
        waitUntil { ShadowToast.getTextOfLatestToast() == "手机号或密码错误" }
        assertFalse(SPManager.isLogin())
    }

    @Test
    fun aMalformedNumberIsRefusedBeforeAnyRequest() {
        val login = Robolectric.buildActivity(LoginActivity::class.java).setup().get()
        login.type(R.id.editTextMobile, "1380000")
        login.type(R.id.editTextPassword, "secret1")
        // Seven digits fail the local phone check, so the toast is already there without waiting
        // and nothing is signed in.
        login.click(R.id.buttonLogin)
        assertEquals("请输入合法的手机号码.", ShadowToast.getTextOfLatestToast())
        assertFalse(SPManager.isLogin())
    }

    @Test
    fun signsInWithMail() {
        val login = Robolectric.buildActivity(LoginActivity::class.java).setup().get()
        // The mail icon starts MailLoginActivity for a result, and that screen is built from the
        // intent.
        login.click(R.id.imageViewMail)
        val mail = Robolectric.buildActivity(MailLoginActivity::class.java, shadowOf(login).nextStartedActivityForResult.intent).setup().get()
        mail.type(R.id.editTextMobile, "dong@example.com")
        mail.type(R.id.editTextPassword, "secret4")
        mail.click(R.id.buttonLogin)
        waitUntil { SPManager.isLogin() }
        assertEquals(4, SPManager.getCurrentId())
    }

    @Test
    fun anEmptyMailAddressIsRefused() {
        val mail = Robolectric.buildActivity(MailLoginActivity::class.java).setup().get()
        mail.type(R.id.editTextPassword, "secret4")
        // With the mail field left empty, the screen refuses at once with a toast.
        mail.click(R.id.buttonLogin)
        assertEquals("请先输入你的注册邮箱", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun registersWithTheCodeSentAndIsSignedIn() {
        // This is "139" plus 8 digits from nanoTime, so the number is new to the server.
        val phone = "139" + (System.nanoTime() % 100000000).toString().padStart(8, '0')
        val first = Robolectric.buildActivity(RegisterActivity::class.java).setup().get()
        first.type(R.id.editTextMobile, phone)
        // In the first step the password field takes the code the server sent to the phone.
        first.click(R.id.textViewSendCode)
        waitUntil { TestServer.server.lastCode(phone) != null }
        first.type(R.id.editTextPassword, TestServer.server.lastCode(phone)!!)
        first.click(R.id.buttonLogin)
        // The second step reuses the same views: the mobile field takes the nickname and the
        // password field takes the password.
        val second = Robolectric.buildActivity(RegisterActivity::class.java, shadowOf(first).nextStartedActivity).setup().get()
        second.type(R.id.editTextMobile, "Ada")
        second.type(R.id.editTextPassword, "newpass1")
        second.click(R.id.buttonLogin)
        // "Ada" already belongs to user 1, so the server refuses it. The test then retries with a
        // unique name in the same screen.
        waitUntil { ShadowToast.getTextOfLatestToast() == "昵称已被占用" }
        val name = "r" + phone.takeLast(8)
        second.type(R.id.editTextMobile, name)
        second.click(R.id.buttonLogin)
        waitUntil { SPManager.isLogin() }
        assertEquals(name, SPManager.getCurrentUser().nickname)
        // The server's store links the new account to the phone that was registered.
        assertEquals(phone, TestServer.server.store.user(SPManager.getCurrentId())?.phone)
    }

    private fun newPhone() = "136" + (System.nanoTime() % 100000000).toString().padStart(8, '0')

    @Test
    fun wechatSignsInABoundAccountAndWeiboBindsANewOneToAPhone() {
        val login = Robolectric.buildActivity(LoginActivity::class.java).setup().get()
        // An earlier sign-in screen has gone, and no account is authorised.
        SocialAuthLoginManager.onDestroy()
        // With no authorised token the sign-in fails. The test waits until every dialog has closed
        // and then finds the failure toast.
        login.click(R.id.imageViewWechat)
        waitUntil { ShadowDialog.getShownDialogs().none { it.isShowing } }
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("授权失败"))
        // This openid is already bound on the server to user 3, so WeChat signs that user in.
        JShareInterface.testAuthorizedToken = AccessTokenInfo("wx-token", 7200, "", "wx-openid-cai", "{}")
        login.click(R.id.imageViewWechat)
        waitUntil { SPManager.getCurrentId() == 3 && SPManager.isLogin() }
        SPManager.logout()

        val phone = newPhone()
        // The Weibo uid is built from an unused phone, so no account is bound to it yet.
        JShareInterface.testAuthorizedToken = AccessTokenInfo("wb-token", 7200, "", "wb-" + phone, "{}")
        val again = Robolectric.buildActivity(LoginActivity::class.java).setup().get()
        // The server fails the first Weibo sign-in, and the wait shows the dialogs close after the
        // error. The entry is removed in finally so the retry reaches the server normally.
        TestServer.server.failing += "POST user/weibo/login"
        try {
            again.click(R.id.imageViewWeibo)
            waitUntil { ShadowDialog.getShownDialogs().none { it.isShowing } }
        } finally {
            TestServer.server.failing -= "POST user/weibo/login"
        }
        again.click(R.id.imageViewWeibo)
        // On the retry no account is bound to the uid, so the app opens ThirdLoginBindActivity.
        val bind = Robolectric.buildActivity(ThirdLoginBindActivity::class.java, started(again, ThirdLoginBindActivity::class.java)).setup().get()
        bind.type(R.id.editTextMobile, phone)
        bind.click(R.id.textViewSendCode)
        waitUntil { TestServer.server.lastCode(phone) != null }
        bind.type(R.id.editTextCode, TestServer.server.lastCode(phone)!!)
        bind.type(R.id.editTextPassword, "bindpass1")
        // Creating the account with the phone, its code and a password signs it in. The new user
        // holds the Weibo uid as its single social entry.
        bind.click(R.id.buttonCreate)
        waitUntil { SPManager.isLogin() }
        val made = TestServer.server.store.user(SPManager.getCurrentId())!!
        assertEquals(phone, made.phone)
        assertEquals("wb-$phone", made.socials.single().uid)
    }

    /** Enters the code and a new password twice in ForgetActivity and waits until it has signed in. */
    private fun resetWithTheCode(forget: ForgetActivity, code: String, password: String) {
        forget.type(R.id.editTextCode, code)
        forget.type(R.id.editTextPassword, password)
        forget.type(R.id.editTextPasswordConfirm, password)
        forget.click(R.id.textViewLogin)
        // Both password fields get the same value, and success is judged only by the app becoming
        // signed in.
        waitUntil { SPManager.isLogin() }
    }

    @Test
    fun aForgottenPasswordIsResetWithTheCodeAndSignsIn() {
        val phone = newPhone()
        register(phone, "f" + phone.takeLast(8), "oldpass1")
        val login = Robolectric.buildActivity(LoginActivity::class.java).setup().get()
        login.type(R.id.editTextMobile, phone)
        login.click(R.id.textViewForget)
        // The phone typed on the sign-in screen is carried over and shown on the
        // forgotten-password screen.
        val forget = Robolectric.buildActivity(ForgetActivity::class.java, started(login, ForgetActivity::class.java)).setup().get()
        assertEquals(phone, forget.findViewById<TextView>(R.id.textViewMobile).text.toString())
        // The code used is whatever the server last stored for the phone.
        resetWithTheCode(forget, TestServer.server.lastCode(phone)!!, "newpass2")
        assertEquals("newpass2", TestServer.server.store.userByPhone(phone)!!.password)
    }

    @Test
    fun aForgottenPasswordIsResetByMail() {
        val phone = newPhone()
        register(phone, "g" + phone.takeLast(8), "oldpass1")
        val mail = "f$phone@example.com"
        // The mail is set directly in the server's store, since the account was registered with a
        // phone only.
        TestServer.server.store.userByPhone(phone)!!.email = mail
        val login = Robolectric.buildActivity(MailLoginActivity::class.java).setup().get()
        login.type(R.id.editTextMobile, mail)
        login.click(R.id.textViewForget)
        val forget = Robolectric.buildActivity(ForgetActivity::class.java, started(login, ForgetActivity::class.java)).setup().get()
        assertEquals(mail, forget.findViewById<TextView>(R.id.textViewMobile).text.toString())
        resetWithTheCode(forget, TestServer.server.lastCode(mail)!!, "newpass4")
        assertEquals("newpass4", TestServer.server.store.userByPhone(phone)!!.password)
    }

    @After
    fun noAuthorisedAccount() {
        JShareInterface.testAuthorizedToken = null
    }

    @Test
    fun signingOutLeavesTheAppSignedOut() {
        // Server user 2 is signed in, and that user's nickname is Bo.
        com.brilelia.sspaiandroid.signIn(2)
        val main = Robolectric.buildActivity(MainTabActivity::class.java).setup().get()
        // clickText finds the tab label "我的" and clicks its nearest clickable ancestor.
        clickText(main.findViewById(R.id.mainTab), "我的")
        val me = main.supportFragmentManager.fragments.first { it is com.brilelia.sspaiandroid.fragments.MeFragment }.view!!
        val name = me.findViewById<TextView>(R.id.textViewUserName)
        waitUntil { name.text.toString() == "Bo" }
        me.findViewById<View>(R.id.viewSettings).performClick()
        val settings = Robolectric.buildActivity(SettingActivity::class.java, shadowOf(main).nextStartedActivity).setup().get()
        settings.click(R.id.textViewLogout)
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        waitUntil { settings.isFinishing && name.text.toString() == "登录" }
        assertFalse(SPManager.isLogin())
        // Once signed out, tapping settings leads to LoginActivity instead.
        me.findViewById<View>(R.id.viewSettings).performClick()
        assertEquals(LoginActivity::class.java.name, shadowOf(main).nextStartedActivity.component?.className)
    }
}
