/*
 * Drives AccountPasswordActivity, and the CodeVerifyActivity and PasswordResetActivity screens it
 * leads to, against TestServer. It covers binding and unbinding WeChat and changing the password,
 * the phone and the mail. Each test registers a fresh account on a phone number derived from
 * System.nanoTime, so the data stays separate from earlier runs in the same JVM. The test signs
 * that account in and waits until the screen has loaded both the phone and the social bindings.
 * Social authorisation comes from JShareInterface.testAuthorizedToken, which the @After hook
 * clears, and screens are followed through started(), which passes over starts of other types.
 */
package com.brilelia.sspaiandroid.activities

import android.content.DialogInterface
import android.support.v7.app.AlertDialog
import android.widget.EditText
import android.widget.Switch
import android.widget.TextView
import cn.jiguang.share.android.api.JShareInterface
import cn.jiguang.share.android.model.AccessTokenInfo
import com.brilelia.sspaiandroid.R
import com.brilelia.sspaiandroid.TestServer
import com.brilelia.sspaiandroid.register
import com.brilelia.sspaiandroid.activities.Me.AccountPasswordActivity
import com.brilelia.sspaiandroid.activities.Me.CodeVerifyActivity
import com.brilelia.sspaiandroid.activities.Me.PasswordResetActivity
import com.brilelia.sspaiandroid.services.SPManager
import com.brilelia.sspaiandroid.signIn
import com.brilelia.sspaiandroid.started
import com.brilelia.sspaiandroid.waitUntil
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class AccountPasswordTest {

    @Before
    fun startServer() {
        TestServer.server
        // Each test begins signed out, so a sign-in from an earlier test cannot leak into it.
        SPManager.logout()
    }

    @After
    fun noAuthorisedAccount() {
        JShareInterface.testAuthorizedToken = null
    }

    /** Registers a fresh account with a phone and password, signs it in and returns its phone. */
    private fun freshAccount(): String {
        // The number is "135" plus nanoTime modulo 10^8, padded to 8 digits. For example, a
        // remainder of 12345 gives 13500012345.
        val phone = "135" + (System.nanoTime() % 100000000).toString().padStart(8, '0')
        register(phone, "p" + phone.takeLast(8), "oldpass1")
        // register's answer is not kept here, so the new account's id is looked up by its phone.
        signIn(TestServer.server.store.userByPhone(phone)!!.id)
        return phone
    }

    private fun openScreen(phone: String): AccountPasswordActivity {
        val screen = Robolectric.buildActivity(AccountPasswordActivity::class.java).setup().get()
        // socialResp is private and is read through reflection. Waiting until it is non-null
        // ensures the bindings have arrived before any switch is touched.
        val socialResp = AccountPasswordActivity::class.java.getDeclaredField("socialResp").apply { isAccessible = true }
        waitUntil { screen.findViewById<TextView>(R.id.textViewMobile).text.toString() == phone && socialResp.get(screen) != null }
        return screen
    }

    @Test
    fun showsTheBoundAccountsAndBindsAndUnbindsWechat() {
        val phone = freshAccount()
        val screen = openScreen(phone)
        // A WeChat account that another user has bound is refused.
        JShareInterface.testAuthorizedToken = AccessTokenInfo("wx-token", 7200, "", "wx-openid-cai", "{}")
        // The switch falls back to unchecked, and the success toast never appears.
        screen.findViewById<Switch>(R.id.switchWechat).performClick()
        waitUntil { !screen.findViewById<Switch>(R.id.switchWechat).isChecked }
        assertNotEquals("绑定成功", ShadowToast.getTextOfLatestToast())
        // An openid built from this test's phone is unused, so binding succeeds and the server
        // records it as the account's single social entry of type 1.
        JShareInterface.testAuthorizedToken = AccessTokenInfo("wx-token", 7200, "", "wx-" + phone, "{}")
        screen.findViewById<Switch>(R.id.switchWechat).performClick()
        waitUntil { ShadowToast.getTextOfLatestToast() == "绑定成功" }
        assertEquals("wx-$phone", TestServer.server.store.userByPhone(phone)!!.socials.single { it.type == 1 }.uid)

        // A second screen reloads the bindings from the server. For example, phone 13500012345
        // shows "微信用户2345".
        val again = openScreen(phone)
        val wechat = again.findViewById<Switch>(R.id.switchWechat)
        waitUntil { wechat.isChecked }
        assertEquals("微信用户" + phone.takeLast(4), again.findViewById<TextView>(R.id.textViewWechatUsername).text.toString())
        // Clicking the checked switch unbinds the account, and the server then holds no entry of
        // type 1 for it.
        wechat.performClick()
        waitUntil { ShadowToast.getTextOfLatestToast() == "解绑成功" }
        assertTrue(TestServer.server.store.userByPhone(phone)!!.socials.none { it.type == 1 })
    }

    /** Taps [row], confirms that a code goes to [phone] and enters it in CodeVerifyActivity; returns that screen. */
    private fun verifyWithThePhonesCode(screen: AccountPasswordActivity, row: Int, phone: String): CodeVerifyActivity {
        // Tapping the row opens a confirmation dialog, and its positive button leads to
        // CodeVerifyActivity. The code typed there is the latest one the server holds for the
        // phone.
        screen.findViewById<android.view.View>(row).performClick()
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        val verify = Robolectric.buildActivity(CodeVerifyActivity::class.java, started(screen, CodeVerifyActivity::class.java)).setup().get()
        verify.findViewById<EditText>(R.id.editTextCode).setText(TestServer.server.lastCode(phone)!!)
        verify.findViewById<android.view.View>(R.id.buttonConfirm).performClick()
        return verify
    }

    @Test
    fun changesThePasswordWithTheCode() {
        val phone = freshAccount()
        val screen = openScreen(phone)
        // The password row leads through code verification to PasswordResetActivity, where both
        // fields get the same new password.
        val reset = reset(verifyWithThePhonesCode(screen, R.id.viewPassowrd, phone))
        reset.findViewById<EditText>(R.id.editTextPassword).setText("newpass3")
        reset.findViewById<EditText>(R.id.editTextPasswordConfirm).setText("newpass3")
        reset.findViewById<android.view.View>(R.id.buttonConfirm).performClick()
        waitUntil { ShadowToast.getTextOfLatestToast() == "修改成功" }
        assertEquals("newpass3", TestServer.server.store.userByPhone(phone)!!.password)
    }

    @Test
    fun theCodeScreenShowsThePhoneAndTitleItWasStartedWith() {
        val from = Robolectric.buildActivity(LoginActivity::class.java).setup().get()
        // The phone and title passed here are what the code screen shows: the title as its
        // heading, and a text that contains the phone.
        CodeVerifyActivity.startTargetActivity(from, "13500000000", "修改密码")
        val verify = Robolectric.buildActivity(CodeVerifyActivity::class.java, started(from, CodeVerifyActivity::class.java)).setup().get()
        assertEquals("修改密码", verify.textViewTitle.text.toString())
        assertTrue(verify.findViewById<TextView>(R.id.textViewContent).text.contains("13500000000"))
        // The overload without a phone or title must still start a screen that sets up without
        // throwing. Nothing else is asserted.
        CodeVerifyActivity.startTargetActivity(from)
        Robolectric.buildActivity(CodeVerifyActivity::class.java, started(from, CodeVerifyActivity::class.java)).setup()
    }

    private fun reset(from: android.app.Activity) =
            Robolectric.buildActivity(PasswordResetActivity::class.java, started(from, PasswordResetActivity::class.java)).setup().get()

    /** Types [target] into the reset screen, has the code sent to it and confirms with that code. */
    private fun confirmWithCode(reset: PasswordResetActivity, target: String, done: String) {
        // In this mode the reset screen's password field takes the new phone or mail, and its
        // confirm field takes the code sent to that target.
        reset.findViewById<EditText>(R.id.editTextPassword).setText(target)
        reset.findViewById<android.view.View>(R.id.textViewSendCode).performClick()
        waitUntil { TestServer.server.lastCode(target) != null }
        reset.findViewById<EditText>(R.id.editTextPasswordConfirm).setText(TestServer.server.lastCode(target)!!)
        // The toast is cleared first because the two mail changes end with the same text. A toast
        // left from the earlier change would end the wait too early.
        ShadowToast.reset()
        reset.findViewById<android.view.View>(R.id.buttonConfirm).performClick()
        waitUntil { ShadowToast.getTextOfLatestToast() == done }
    }

    @Test
    fun changesThePhoneWithTheOldPhonesCodeAndTheMailBehindThePassword() {
        val phone = freshAccount()
        val id = TestServer.server.store.userByPhone(phone)!!.id
        val screen = openScreen(phone)
        // While this entry is in failing, the server fails the code request for unbinding the
        // phone. The test only waits until the progress dialog has closed. The finally block
        // removes the entry so that the later steps and tests get normal answers.
        TestServer.server.failing += "POST code/phone/unbind/send"
        try {
            screen.findViewById<android.view.View>(R.id.viewMobile).performClick()
            (ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
            waitUntil { (ShadowDialog.getLatestDialog() as? android.app.ProgressDialog)?.isShowing == false }
        } finally {
            TestServer.server.failing -= "POST code/phone/unbind/send"
        }
        // The new phone keeps the old one's last 8 digits behind "134". For example, 13500012345
        // becomes 13400012345.
        val newPhone = "134" + phone.takeLast(8)
        confirmWithCode(reset(verifyWithThePhonesCode(screen, R.id.viewMobile, phone)), newPhone, "绑定成功")
        assertEquals(newPhone, TestServer.server.store.user(id)!!.phone)

        val mail = "m$newPhone@example.com"
        // While the account has no mail, the mail row goes straight to the reset screen.
        val noMail = openScreen(newPhone)
        noMail.findViewById<android.view.View>(R.id.viewMail).performClick()
        confirmWithCode(reset(noMail), mail, "邮箱更新成功")
        assertEquals(mail, TestServer.server.store.user(id)!!.email)

        // Once a mail is set, the row first asks for the password in a dialog. edit returns the
        // first EditText of the dialog's views, searched depth first.
        val withMail = openScreen(newPhone)
        withMail.findViewById<android.view.View>(R.id.viewMail).performClick()
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        fun edit(v: android.view.View): EditText? = v as? EditText
                ?: (v as? android.view.ViewGroup)?.let { g -> (0 until g.childCount).firstNotNullOfOrNull { edit(g.getChildAt(it)) } }
        edit(dialog.window!!.decorView)!!.setText("oldpass1")
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        confirmWithCode(reset(withMail), "n$mail", "邮箱更新成功")
        assertEquals("n$mail", TestServer.server.store.user(id)!!.email)
    }
}
