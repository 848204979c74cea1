/*
 * Shows a user's profile screen for the user id passed in the intent. onCreate starts two
 * independent requests: one for the user's info and one for their writing and like totals. Their
 * results fill the header, the badges and a two-tab pager. The scrollable layout asks the current
 * tab's fragment, through ProfileFragmentProtocol, whether its list can scroll, and passes fling
 * leftovers on to it. Meanwhile the header fades and moves with a parallax effect. The fragments
 * list stays empty until the user info arrives, so the scroll callbacks check it before indexing.
 */
package com.brilelia.sspaiandroid.activities.Me

import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import android.support.v4.app.Fragment
import android.view.LayoutInflater
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import butterknife.bindView

import com.bumptech.glide.Glide
import com.flyco.tablayout.listener.OnTabSelectListener
import com.brilelia.sspaiandroid.R
import com.brilelia.sspaiandroid.activities.BaseActivity
import com.brilelia.sspaiandroid.fragments.ProfileArticlesFragment
import com.brilelia.sspaiandroid.fragments.ProfileFeedsFragment
import com.brilelia.sspaiandroid.protocols.ProfileFragmentProtocol
import com.brilelia.sspaiandroid.services.UsageEvent
import com.brilelia.sspaiandroid.services.network.HttpClient
import com.brilelia.sspaiandroid.services.network.apiresponse.ApiUserInfo
import com.brilelia.sspaiandroid.utils.dp2px
import com.brilelia.sspaiandroid.utils.subscribeSafely
import com.xujiaji.happybubble.BubbleDialog
import com.xujiaji.happybubble.BubbleLayout

import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers

import kotlinx.android.synthetic.main.activity_personal.*

import org.jetbrains.anko.onClick

class PersonalActivity : BaseActivity() {

    companion object {
        /**
         * Puts the id and tab under the "user_id" and "tab_index" keys, which the lazy properties
         * below read back. The tab defaults to 0, the first tab.
         */
        fun startInstance(context: Context, userId: Int, tabIndex: Int = 0) {
            val intent = Intent(context, PersonalActivity::class.java)
            intent.putExtra("user_id", userId)
            intent.putExtra("tab_index", tabIndex)
            context.startActivity(intent)
        }
    }

    /**
     * Falls back to 0 when the extra is absent, and that 0 is still sent to the API. Its getter
     * gets its own JVM name, as Context already has a (hidden) getUserId().
     */
    @get:JvmName("getPersonalUserId")
    private val userId: Int by lazy { intent.getIntExtra("user_id", 0) }

    /**
     * Falls back to 0, the first tab, when the extra is absent. It is applied only once
     * setupViewPager has built the pager.
     */
    private val tabIndex: Int by lazy { intent.getIntExtra("tab_index", 0) }

    /**
     * The order must match the fragment order in setupViewPager, with feeds first and articles
     * second.
     */
    private val tabTitles by lazy { listOf("动态", "个人文章") }

    private val badgeFrame: FrameLayout by bindView(R.id.frame_badge)

    private val badgeAdmin: ImageView by bindView(R.id.badge_admin)

    private val badgeFran: ImageView by bindView(R.id.badge_fran)

    private val badgeProfession: ImageView by bindView(R.id.badge_profession)

    private val badgeSigned: ImageView by bindView(R.id.badge_signed)

    private val powerBadge: ImageView by bindView(R.id.power_badge)

    /**
     * Filled only by setupViewPager, in tab order, so profileTab.currentTab can index it directly.
     */
    private val fragments: MutableList<ProfileFragmentProtocol> = arrayListOf()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_personal)
        UsageEvent("/user/id/overview", "/user/$userId/overview").submit()
        initViews()
        // Both requests run on the io scheduler, and their results may arrive in either order.
        // Each callback touches only its own views.
        fetchUserInfo()
        fetchUserWriteAndLike()
    }

    private fun initViews() {
        textViewTitle.visibility = View.VISIBLE
        leftButton.visibility = View.VISIBLE
        leftButton.onClick {
            finish()
        }
        badgeAdmin.setOnClickListener {
            showPopupDialog("少数派成员", it)
        }
        badgeSigned.setOnClickListener {
            showPopupDialog("签约作者", it)
        }
        badgeFran.setOnClickListener {
            showPopupDialog("特约作者", it)
        }
        badgeProfession.setOnClickListener {
            showPopupDialog("专业作者", it)
        }

        // Dragging the tab bar also drags the outer scrollable layout.
        scrollableLayout.setDraggableView(profileTab)
        // Lets the current tab's list decide whether it can scroll further. Before any fragments
        // exist it answers false, so the outer layout takes all scrolling.
        scrollableLayout.setCanScrollVerticallyDelegate { direction ->
            if (fragments.isNotEmpty()) {
                fragments[profileTab.currentTab].recylerView().canScrollVertically(direction)
            } else {
                false
            }
        }

        // Hands the rest of a fling to the current tab's list. It does nothing while no fragments
        // exist.
        scrollableLayout.setOnFlingOverListener { y, duration ->
            if (fragments.isNotEmpty()) {
                fragments[profileTab.currentTab].onFlingOver(y, duration)
            }
        }

        // The tab bar is pinned once the header is fully scrolled away. For example, with maxY 600
        // and currentY 650, it moves down by 50.
        scrollableLayout.addOnScrollChangedListener { currentY, oldY, maxY ->
            profileTab.translationY = if (currentY < maxY) {
                0f
            } else {
                (currentY - maxY).toFloat()
            }

            // Fades the header linearly: at currentY 300 of 600, alpha is 0.5. It also moves the
            // header at half the scroll speed, so 300 becomes 150.
            viewPersonalHeader.alpha = 1f - currentY.toFloat() / maxY.toFloat()
            viewPersonalHeader.translationY = currentY / 2f
        }
    }

    /**
     * Used both by the fixed badges and by the flag icons built in showUserInfo. Each call builds
     * a new bubble anchored to the tapped view.
     */
    fun showPopupDialog(content: String, anchor: View) {
        // 设置气泡颜色和圆角。
        val bubbleLayout = BubbleLayout(this)
        bubbleLayout.setBubbleColor(Color.WHITE)
        bubbleLayout.setBubbleRadius(10)

        val contentView = LayoutInflater.from(this).inflate(R.layout.dialog_bubble_text, null)
        contentView.findViewById<TextView>(R.id.textView).text = content

        // 设置气泡内容及弹出方向。
        val bubbleDialog = BubbleDialog(this)
        bubbleDialog.addContentView(contentView)
        bubbleDialog.calBar(true)
        bubbleDialog.setClickedView(anchor)
        bubbleDialog.setBubbleLayout(bubbleLayout)
        bubbleDialog.show()
    }

    /**
     * Only onNext is handled here. A successful response fills the header and builds the pager,
     * and nothing else builds the pager.
     */
    private fun fetchUserInfo() {
        HttpClient.api
                .fetchUserInfo(userId)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribeSafely(onNext = {
                    showUserInfo(it)
                    setupViewPager(it)
                })
    }

    private fun fetchUserWriteAndLike() {
        HttpClient.api
                .fetchUserWriteAndLike(userId)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribeSafely(onNext = { it ->
                    textViewWritingCount.text = if (it.write_total < 1000) {
                        it.write_total.toString()
                    } else if (it.write_total < 10000) {
                        "${String.format("%.2f", it.write_total / 1000f)}千"
                    } else {
                        "${String.format("%.2f", it.write_total / 10000f)}万"
                    }
                    textViewLikesCount.text = it.favorite_total.toString()
                })
    }

    private fun showUserInfo(user: ApiUserInfo) {
        imageViewAvatar.setImageURI(user.getDisplayAvatar())
        textViewBio.text = user.bio
        textViewTitle.text = user.nickname

        // The badge is only ever made visible here, never hidden again.
        if (user.power_plus_flag == 1) {
            powerBadge.visibility = View.VISIBLE
        }

        // Each flag becomes a 36dp icon loaded by Glide, and its tap shows the flag's description.
        // Icons are appended to flagContainer rather than replacing earlier ones.
        for (flag in user.user_flags) {
            val tagView = ImageView(this)
            val size = dp2px(tagView.context, 36)
            val tagViewLayoutParams = LinearLayout.LayoutParams(size, size)
            tagView.layoutParams = tagViewLayoutParams
            Glide
                    .with(tagView)
                    .load(flag.icon)
                    .into(tagView)
            tagView.setOnClickListener {
                showPopupDialog(flag.description, tagView)
            }
            flagContainer.addView(tagView)
        }

        // With no flags at all, the whole badge area is removed from the layout.
        if (user.user_flags.isEmpty()) {
            badgeFrame.visibility = View.GONE
        }
    }

    private fun setupViewPager(user: ApiUserInfo) {
        val feedsFragment = ProfileFeedsFragment.newInstance(user.id)
        // A null nickname is passed as an empty string.
        val articlesFragment = ProfileArticlesFragment.newInstance(user.id, user.nickname ?: "")
        val fragments: ArrayList<Fragment> = arrayListOf<Fragment>(feedsFragment, articlesFragment)

        // Clearing first keeps the list to exactly two entries, whose indices match the tab
        // positions.
        this.fragments.clear()
        this.fragments.add(feedsFragment)
        this.fragments.add(articlesFragment)
        mainViewPager.let { pager ->
            profileTab.setViewPager(pager, tabTitles.toTypedArray(), this, fragments)
        }

        // Records the selected position and submits the matching usage event: position 0 is the
        // update page, and any other position is the post page.
        profileTab.setOnTabSelectListener(object : OnTabSelectListener {
            override fun onTabSelect(position: Int) {
                currentTabIndex = position
                if (position == 0) {
                    UsageEvent("/user/id/update", "/user/$userId/update").submit()
                } else {
                    UsageEvent("/user/id/post", "/user/$userId/post").submit()
                }
            }

            override fun onTabReselect(position: Int) = Unit
        })

        // Applies the tab requested through the intent. The usage event for this initial tab is
        // then submitted explicitly below.
        profileTab.currentTab = tabIndex

        // report the initially selected tab
        if (tabIndex == 0) {
            UsageEvent("/user/id/update", "/user/$userId/update").submit()
        } else {
            UsageEvent("/user/id/post", "/user/$userId/post").submit()
        }
        currentTabIndex = tabIndex
    }

    /**
     * Holds the position last set, either by the tab listener or by the initial selection in
     * setupViewPager.
     */
    private var currentTabIndex = 0

}
