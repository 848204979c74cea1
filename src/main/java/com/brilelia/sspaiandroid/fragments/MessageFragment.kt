/*
 * Hosts two tabs in a ViewPager through a SlidingTabLayout, one for the notification fragment and
 * one for the conversation fragment, and sets the title bar to "消息" with the left button hidden.
 * Each time the second tab is selected, a usage event is submitted and the selected position is
 * remembered.
 */
package com.brilelia.sspaiandroid.fragments

import android.os.Bundle
import android.support.v4.app.Fragment
import android.support.v4.view.ViewPager
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import com.flyco.tablayout.SlidingTabLayout
import com.flyco.tablayout.listener.OnTabSelectListener
import com.brilelia.sspaiandroid.R
import com.brilelia.sspaiandroid.services.UsageEvent

class MessageFragment : BaseFragment() {

    /**
     * Starts at 1 and is overwritten with the position on every tab selection.
     */
    var tabLastSelectIndex = 1

    /**
     * The order must match tabNames: the notification fragment is tab 0 and the conversation
     * fragment is tab 1.
     */
    val fragments: ArrayList<BaseFragment> by lazy {
        arrayListOf(MsgNotificationFragment(), MsgConversationFragment())
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        val tabNames = listOf("通知", "私信")
        view!!.findViewById<SlidingTabLayout>(R.id.messageTab)
            .setViewPager(
                view!!.findViewById<ViewPager>(R.id.mainViewPager),
                tabNames.toTypedArray(),
                activity,
                fragments as ArrayList<Fragment>?
            )
        view!!.findViewById<SlidingTabLayout>(R.id.messageTab)
            .setOnTabSelectListener(object : OnTabSelectListener {
                override fun onTabSelect(position: Int) {
                    if (position == 1) {
                        // Selecting the conversation tab at position 1 records a usage event every
                        // time.
                        UsageEvent("/message", "/message").submit()
                    }
                    tabLastSelectIndex = position
                }
                override fun onTabReselect(position: Int) {
                }
            })

        // Opens on the notification tab.
        view!!.findViewById<SlidingTabLayout>(R.id.messageTab).currentTab = 0
        textViewTitle.visibility = View.VISIBLE
        // INVISIBLE hides the button but keeps its space, so the title layout does not shift.
        leftButton.visibility = View.INVISIBLE
        textViewTitle.text = "消息"
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_message, container, false)
    }

}
