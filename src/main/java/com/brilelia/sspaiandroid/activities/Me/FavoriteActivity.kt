/*
 * Shows the user's bookmarks in two tabs, each backed by a FavoriteFragment, with the second one
 * switched to topic mode. It submits a usage event for the opening tab and for each later tab
 * selection. The back button finishes the activity.
 */
package com.brilelia.sspaiandroid.activities.Me

import android.content.Intent
import android.os.Bundle
import android.support.v4.app.Fragment
import android.view.View
import com.flyco.tablayout.listener.OnTabSelectListener
import com.brilelia.sspaiandroid.R
import com.brilelia.sspaiandroid.activities.BaseActivity
import com.brilelia.sspaiandroid.fragments.FavoriteFragment
import com.brilelia.sspaiandroid.services.SPManager
import com.brilelia.sspaiandroid.services.UsageEvent
import kotlinx.android.synthetic.main.activity_fav.*
import org.jetbrains.anko.onClick

class FavoriteActivity : BaseActivity() {


    /**
     * Updated to the position of each tab the user selects. It starts at 1 even though the tab
     * shown first is 0.
     */
    var tabLastSelectIndex = 1

    /**
     * Built on first access: index 0 is a default FavoriteFragment and index 1 has isTopicType
     * set, so positions line up with the two titles.
     */
    val fragments: ArrayList<FavoriteFragment> by lazy {
        val fragment = FavoriteFragment()
        fragment.isTopicType = true
        arrayListOf(FavoriteFragment(), fragment)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_fav)

        val titles = listOf("文章", "专题")
        messageTab.setViewPager(mainViewPager, titles.toTypedArray(), this, fragments as ArrayList<Fragment>)

        messageTab.setOnTabSelectListener(object: OnTabSelectListener {
            override fun onTabReselect(position: Int) {

            }

            override fun onTabSelect(position: Int) {
                sendUsage(position)
                tabLastSelectIndex = position
            }

        })
        messageTab.currentTab = 0

        // Logs the starting tab, matching currentTab = 0.
        sendUsage(0)
        textViewTitle.visibility = View.VISIBLE
        leftButton.visibility = View.VISIBLE
        textViewTitle.text = "个人收藏"

        leftButton.onClick {
            finish()
        }
    }

    /**
     * Any index other than 0 maps to topic. For example, index 1 gives the key
     * /user/id/bookmark/topic, and the url puts the current id in place of id.
     */
    private fun sendUsage(index: Int) {
        val path = when(index) {
            0 -> "bookmark/post"
            else -> "bookmark/topic"
        }

        UsageEvent(
                key = "/user/id/${path}",
                url = "/user/${SPManager.getCurrentId()}/${path}"
        ).submit()
    }

    companion object {
        fun startTargetActivity(srcActivity: BaseActivity) {
            val intent = Intent(srcActivity, FavoriteActivity::class.java)
            srcActivity.startActivity(intent)
        }
    }

}
