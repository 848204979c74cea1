/*
 * Shows the user's conversation list in a recycler view and opens a conversation screen when a row
 * is tapped. The adapter and a lazily built list manager share one conversations list. The manager
 * loads the first page when the view is set up and refreshes on every resume. A logout event
 * empties the list. The manager reads the fragment's view when it is built, so it must first be
 * used from onViewCreated or later.
 */
package com.brilelia.sspaiandroid.fragments

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import com.malinskiy.superrecyclerview.OnMoreListener
import com.brilelia.sspaiandroid.R
import com.brilelia.sspaiandroid.activities.ConversationActivity
import com.brilelia.sspaiandroid.adapters.ConversationListAdapter
import com.brilelia.sspaiandroid.event.LogoutEvent
import com.brilelia.sspaiandroid.manager.CommonListBaseManager
import com.brilelia.sspaiandroid.models.Conversation
import com.brilelia.sspaiandroid.models.User
import com.brilelia.sspaiandroid.services.network.HttpClient
import kotlinx.android.synthetic.main.fragment_conversation.view.*
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe

class MsgConversationFragment : BaseFragment() {

    /**
     * The adapter and the list manager both hold this same list, so clearing it changes what the
     * adapter shows.
     */
    val conversations = mutableListOf<Conversation>()

    val adapter: ConversationListAdapter by lazy {
        // Tap handler: builds a User from the tapped conversation's userId, avatar and nickname,
        // and opens the conversation screen for that user.
        ConversationListAdapter(context!!, conversations) {
            val targetUser = User(
                id = it.userId,
                avatar = it.avatar,
                nickname = it.nickname
            )

            ConversationActivity.startTargetActivity(activity!!, targetUser)
        }
    }

    val listManager: CommonListBaseManager<Conversation> by lazy {
        CommonListBaseManager(
            models = conversations,
            context = context,
            recyclerView = view!!.containerSuperRecyclerView,
            adapter = adapter,
            initialLoad = HttpClient.api.fetchUserConversationList(),
            loadMore = { offset, limit -> HttpClient.api.fetchUserConversationList(offset, limit) }
        )
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Registered here and unregistered in onDestroy, so logout events still arrive while the
        // view is destroyed and rebuilt.
        EventBus.getDefault().register(this)
    }

    override fun onDestroy() {
        super.onDestroy()
        EventBus.getDefault().unregister(this)
    }

    @Subscribe
    fun onLogoutEvent(event: LogoutEvent) {
        conversations.clear()
        // The notify call is needed after clear so the recycler removes rows that are already
        // drawn.
        listManager.adapter.notifyDataSetChanged()
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        return inflater.inflate(R.layout.fragment_conversation, container, false)!!
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Accessing the manager here builds it for the first time, once the view exists.
        listManager.onCommonListInit(true)
        // Removes the manager's item decoration from this list.
        view!!.containerSuperRecyclerView.removeItemDecoration(listManager.itemDecoration)

        // Load more is not supported here; just hide the progress indicator.
        view!!.containerSuperRecyclerView.setupMoreListener(OnMoreListener { _, _, _ ->
            view!!.containerSuperRecyclerView.hideMoreProgress()
        }, 1)
    }

    override fun onResume() {
        super.onResume()
        // Runs on every resume, including after returning from a conversation screen.
        listManager.refreshData()
    }
}
