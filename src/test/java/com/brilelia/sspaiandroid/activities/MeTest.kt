/*
 * Tests the user area reached from MeFragment: the header when signed out and signed in, the
 * profile editor and its length limit, settings, a user's page with both tabs, and the favourite
 * and purchased lists. Each test starts signed out and signs in through helpers, then waits on
 * server answers with waitUntil. Results are checked both on screen and in the test server's
 * store, which is read under its lock where server threads may write it. Screens opened for a
 * result are chained by hand: the request is taken from the shadow, the target is built with its
 * intent, and its result is fed back with receiveResult.
 */
package com.brilelia.sspaiandroid.activities

import android.app.Activity
import android.content.Intent
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.Switch
import android.widget.TextView
import com.brilelia.sspaiandroid.R
import com.brilelia.sspaiandroid.TestServer
import com.brilelia.sspaiandroid.started
import com.brilelia.sspaiandroid.signInNewAccount
import com.brilelia.sspaiandroid.clickText
import com.brilelia.sspaiandroid.activities.Me.FavoriteActivity
import com.brilelia.sspaiandroid.activities.Me.PersonalActivity
import com.brilelia.sspaiandroid.activities.Me.ProfileActivity
import com.brilelia.sspaiandroid.activities.Me.PurchasedActivity
import com.brilelia.sspaiandroid.activities.Me.SettingActivity
import com.brilelia.sspaiandroid.services.SPManager
import com.brilelia.sspaiandroid.fragments.MeFragment
import com.brilelia.sspaiandroid.fragments.ProfileArticlesFragment
import com.brilelia.sspaiandroid.fragments.ProfileFeedsFragment
import com.malinskiy.superrecyclerview.SuperRecyclerView
import org.robolectric.RuntimeEnvironment
import com.brilelia.sspaiandroid.signIn
import com.brilelia.sspaiandroid.texts
import com.brilelia.sspaiandroid.waitUntil
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class MeTest {

    @Before
    fun startServer() {
        TestServer.server
        // Logging out means each test starts without a user, whatever earlier tests in the JVM
        // signed in.
        SPManager.logout()
    }

    /**
     * Finds the MeFragment among the support fragments; view!! fails if the fragment has no view
     * yet, so callers switch to its tab first.
     */
    private fun meView(main: MainTabActivity) = main.supportFragmentManager.fragments.first { it is MeFragment }.view!!

    private fun Activity.click(id: Int) = findViewById<View>(id).performClick()

    /**
     * Returns the text as a String so it compares with plain string literals.
     */
    private fun Activity.text(id: Int) = findViewById<TextView>(id).text.toString()

    @Test
    fun theMeTabOffersSignInThenShowsTheUserAndOpensEachEntry() {
        val main = Robolectric.buildActivity(MainTabActivity::class.java).setup().get()
        clickText(main.findViewById(R.id.mainTab), "我的")
        // Signed out, the name slot shows the sign-in label, and the user area opens
        // LoginActivity.
        assertEquals("登录", meView(main).findViewById<TextView>(R.id.textViewUserName).text.toString())
        meView(main).findViewById<View>(R.id.viewUserArea).performClick()
        assertEquals(LoginActivity::class.java.name, shadowOf(main).nextStartedActivity.component?.className)

        signIn(1)
        // A new MainTabActivity is built after signIn(1) so the screen starts with that user
        // signed in.
        Robolectric.buildActivity(MainTabActivity::class.java).setup().get().let { signedIn ->
            clickText(signedIn.findViewById(R.id.mainTab), "我的")
            val me = meView(signedIn)
            waitUntil { me.findViewById<TextView>(R.id.textViewUserName).text.toString() == "Ada" }
            // Each click is read back at once because nextStartedActivity pops the intent. The six
            // entries must open, in order, profile, personal page, favourites, purchases, coupons
            // and settings.
            val opened = listOf(R.id.viewUserArea, R.id.viewProfile, R.id.viewFavorite, R.id.viewPurchase, R.id.view_coupon, R.id.viewSettings).map {
                me.findViewById<View>(it).performClick()
                shadowOf(signedIn).nextStartedActivity.component?.className
            }
            assertEquals(listOf(ProfileActivity::class.java, PersonalActivity::class.java, FavoriteActivity::class.java,
                PurchasedActivity::class.java, MyCouponActivity::class.java, SettingActivity::class.java).map { it.name }, opened)
        }
    }

    @Test
    fun theProfileIsEditedWithinTheLimitAndSavedToTheServer() {
        // signInNewAccount returns the new account's nickname, so the profile starts from known
        // data.
        val name = signInNewAccount("137", "m")
        val profile = Robolectric.buildActivity(ProfileActivity::class.java).setup().get()
        waitUntil { profile.text(R.id.textViewNickname) == name }
        profile.click(R.id.viewNickname)
        // The nickname row starts EditActivity for a result, and its request intent is reused to
        // build the editor.
        val request = shadowOf(profile).nextStartedActivityForResult
        val edit = Robolectric.buildActivity(EditActivity::class.java, request.intent).setup().get()
        edit.findViewById<EditText>(R.id.editTextInput).setText("n" + name + "toolong")
        // The input caps text at 10 characters: the longer text is cut to 10 and the counter reads
        // 10 of 10.
        assertEquals(10, edit.findViewById<EditText>(R.id.editTextInput).text.length)
        assertEquals("10/10", edit.text(R.id.textViewLimit))
        // "n" plus the name without its first two characters is one character shorter than the
        // name.
        edit.findViewById<EditText>(R.id.editTextInput).setText("n" + name.drop(2))
        edit.buttonRightText.performClick()
        // Robolectric does not pass results between separately built activities, so the editor's
        // result code and intent are delivered to the profile by hand.
        shadowOf(profile).receiveResult(request.intent, shadowOf(edit).resultCode, shadowOf(edit).resultIntent)
        profile.click(R.id.viewJob)
        val jobRequest = shadowOf(profile).nextStartedActivityForResult
        // The job editor is not built; its result is delivered directly with the title and content
        // the editor would return.
        profile.onActivityResultForTest(jobRequest, Intent().putExtra("title", "工作").putExtra("content", "Tester"))
        // Saving finishes the screen, and by then the stored user carries both changes.
        profile.buttonRightText.performClick()
        waitUntil { profile.isFinishing }
        val saved = TestServer.server.store.user(SPManager.getCurrentId())!!
        assertEquals("n" + name.drop(2), saved.nickname)
        assertEquals("Tester", saved.occupation)
    }

    @Test
    fun settingsSaveTheMailSwitchShowCacheAndVersion() {
        signInNewAccount("137", "m")
        val settings = Robolectric.buildActivity(SettingActivity::class.java).setup().get()
        val switch = settings.findViewById<Switch>(R.id.switchNotification)
        // Reads the server's copy of the switch on every call.
        val saved = { TestServer.server.store.user(SPManager.getCurrentId())!!.email_message }
        // Two flips cover both directions. Each waits until the local setting matches the switch
        // before comparing it with the server.
        repeat(2) {
            switch.isChecked = !switch.isChecked
            waitUntil { SPManager.getCurrentSetting().emailMessage == switch.isChecked }
            assertEquals(switch.isChecked, saved())
        }
        // The cache size is shown in megabytes and reads 0 MB right after clearing.
        assertTrue(settings.text(R.id.textViewCacheSize).endsWith(" MB"))
        settings.click(R.id.viewClear)
        assertEquals("0 MB", settings.text(R.id.textViewCacheSize))
        assertTrue(settings.text(R.id.textViewVersion).isNotEmpty())
        // Signed out, the server refuses the change: it is put back once and not sent again.
        SPManager.logout()
        val before = switch.isChecked
        switch.isChecked = !before
        waitUntil { ShadowToast.getTextOfLatestToast() == "设置失败" }
        // The pause and idle give any second request and toast time to appear. One toast in total
        // shows that putting the switch back did not send another change.
        Thread.sleep(500)
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(1, ShadowToast.shownToastCount())
        assertEquals(before, switch.isChecked)
    }

    /**
     * SuperRecyclerView wraps the RecyclerView that holds the rows.
     */
    private fun listIn(fragment: android.support.v4.app.Fragment) =
        fragment.view!!.findViewById<SuperRecyclerView>(R.id.containerSuperRecyclerView).recyclerView

    @Test
    fun aUsersPageShowsHeaderCountsAndBothTabs() {
        val main = Robolectric.buildActivity(MainTabActivity::class.java).setup().get()
        // user_id 1 opens that user's page, and tab_index 1 selects which tab it opens on.
        val personal = Robolectric.buildActivity(PersonalActivity::class.java, Intent(RuntimeEnvironment.getApplication(),
            PersonalActivity::class.java).putExtra("user_id", 1).putExtra("tab_index", 1)).setup().get()
        // The header is complete once the writing count reads 9 and the title shows the user's
        // name.
        waitUntil { personal.text(R.id.textViewWritingCount) == "9" && personal.textViewTitle.text.toString() == "Ada" }
        val fragments = personal.supportFragmentManager.fragments
        val articles = listIn(fragments.first { it is ProfileArticlesFragment })
        waitUntil { (articles.adapter?.itemCount ?: 0) >= 9 }
        // the sheet of a row's more button bookmarks that row's article
        signInNewAccount("137", "m")
        // The first laid-out row's more button opens a dialog sheet; its favourite entry acts on
        // that row's article, the first one in the fragment's list.
        articles.getChildAt(0).findViewById<View>(R.id.imageViewMore).performClick()
        waitUntil { ShadowDialog.getLatestDialog() != null }
        clickText(ShadowDialog.getLatestDialog().window!!.decorView, "收藏")
        val first = (fragments.first { it is ProfileArticlesFragment } as ProfileArticlesFragment).articles[0].id
        // The id comes from the fragment's list, and the store is read under its lock because
        // server threads may change it.
        waitUntil { SPManager.getCurrentId() in synchronized(TestServer.server.store) { TestServer.server.store.article(first)!!.favorited_by } }

        val feeds = listIn(fragments.first { it is ProfileFeedsFragment })
        waitUntil { feeds.childCount > 0 }
        feeds.getChildAt(0).performClick()
        // started() is checked against main, not against the personal page.
        started(main, ArticleDetailActivity::class.java)
        // a failed article request lets the loading dialog go and says so
        TestServer.server.failing += "GET article/info/get"
        try {
            feeds.getChildAt(0).performClick()
            waitUntil { ShadowToast.getTextOfLatestToast() == "网络异常，请重试" }
            // By the time the toast is up, the loading dialog is no longer showing.
            assertFalse(ShadowDialog.getLatestDialog().isShowing)
        } finally {
            // Removed in finally so the failing route does not carry over into later tests that
            // share the server.
            TestServer.server.failing -= "GET article/info/get"
        }
    }

    @Test
    fun favouritesListArticlesAndTopicsAndOpenThem() {
        signIn(2)
        val main = Robolectric.buildActivity(MainTabActivity::class.java).setup().get()
        val fav = Robolectric.buildActivity(FavoriteActivity::class.java).setup().get()
        // fragments[0] lists articles and fragments[1] lists topics; the second is shown by
        // clicking its tab label.
        val articles = listIn(fav.fragments[0])
        waitUntil { articles.childCount > 0 }
        articles.getChildAt(0).performClick()
        started(main, ArticleDetailActivity::class.java)
        clickText(fav.findViewById(R.id.messageTab), "专题")
        val topics = listIn(fav.fragments[1])
        waitUntil { topics.childCount > 0 }
        topics.getChildAt(0).performClick()
        started(main, TopicDetailActivity::class.java)
    }

    @Test
    fun purchasedColumnsOpenTheirColumn() {
        signIn(2)
        val purchased = Robolectric.buildActivity(PurchasedActivity::class.java).setup().get()
        val list = purchased.findViewById<SuperRecyclerView>(R.id.containerSuperRecyclerView).recyclerView
        waitUntil { list.childCount > 0 }
        list.getChildAt(0).performClick()
        // A purchased column opens PurchasedPayColumnsActivity.
        started(purchased, com.brilelia.sspaiandroid.activities.Index.PurchasedPayColumnsActivity::class.java)
    }

    /**
     * Delivers RESULT_OK with the given data for the request's intent, as if the requested screen
     * had returned it.
     */
    private fun ProfileActivity.onActivityResultForTest(request: org.robolectric.shadows.ShadowActivity.IntentForResult, data: Intent) =
        shadowOf(this).receiveResult(request.intent, Activity.RESULT_OK, data)
}
