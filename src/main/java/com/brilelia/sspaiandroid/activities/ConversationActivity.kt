/*
 * Runs a one-to-one chat screen with a single other user, built on chatkit's MessagesList and
 * MessageInput. The companion starters pass that user's id, and optionally the whole user as JSON,
 * as intent extras; onCreate shows the title, wires the adapter and input, registers on EventBus,
 * starts SocketManager with the peer id, then fetchUserInfo refreshes user and the title. Incoming
 * ConversationReceivedEvent posts are added on the main thread, while typed text appears only
 * after the server verifies the send. Taps on messages with attachments end in actionWithMap,
 * which opens ReceiveActivity or a viewer chosen by the map's "type".
 */
package com.brilelia.sspaiandroid.activities

import android.annotation.SuppressLint
import android.app.Activity
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.Gravity
import android.view.View
import com.github.zawadz88.materialpopupmenu.popupMenu
import com.brilelia.sspaiandroid.R
import com.brilelia.sspaiandroid.activities.Message.MessagesBaseActivity
import com.brilelia.sspaiandroid.activities.Message.fixtures.MessagesFixtures
import com.brilelia.sspaiandroid.activities.Message.models.Message
import com.brilelia.sspaiandroid.activities.Message.models.User as MessageUser
import com.brilelia.sspaiandroid.event.ConversationReceivedEvent
import com.brilelia.sspaiandroid.manager.SocketManager
import com.brilelia.sspaiandroid.models.User
import com.brilelia.sspaiandroid.models.toJSONString
import com.brilelia.sspaiandroid.models.toUser
import com.brilelia.sspaiandroid.services.SPManager
import com.brilelia.sspaiandroid.services.UsageEvent
import com.brilelia.sspaiandroid.services.network.ChatBody
import com.brilelia.sspaiandroid.services.network.HttpClient
import com.brilelia.sspaiandroid.utils.loginUserId
import com.stfalcon.chatkit.messages.MessageInput
import com.stfalcon.chatkit.messages.MessagesList
import com.stfalcon.chatkit.messages.MessagesListAdapter
import com.stfalcon.chatkit.utils.DateFormatter
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers
import java.util.Calendar
import java.util.Date
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode
import org.jetbrains.anko.onClick
import org.jetbrains.anko.toast

class ConversationActivity : MessagesBaseActivity(), MessageInput.InputListener,
        MessageInput.AttachmentsListener,
        DateFormatter.Formatter {

    companion object {
        /**
         * Only the "userId" extra is set, so the title stays blank until fetchUserInfo returns.
         */
        fun startTargetActivity(srcActivity: Activity, userId: Int) {
            val intent = Intent(srcActivity, ConversationActivity::class.java)
            intent.putExtra("userId", userId)
            srcActivity.startActivity(intent)
        }

        /**
         * Passing the JSON lets onCreate show the nickname at once, before the profile request
         * completes.
         */
        fun startTargetActivity(srcActivity: Activity, user: User) {
            Intent(srcActivity, ConversationActivity::class.java).apply {
                putExtra("user", user.toJSONString())
                putExtra("userId", user.id)
                srcActivity.startActivity(this)
            }
        }
    }
    /**
     * Assigned in onCreate before initAdapter runs, since initAdapter attaches the adapter to it.
     */
    private var messagesList: MessagesList? = null
    var user: User? = null
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_conversation)
        leftButton.visibility = View.VISIBLE
        rightButton.visibility = View.INVISIBLE
        textViewTitle.text = ""

        // Without a "user" extra, getString gives null and toUser is skipped, leaving user null
        // until fetchUserInfo succeeds.
        user = intent.extras.getString("user")?.toUser()
        user?.let {
            textViewTitle.text = user?.nickname
            UsageEvent("/message/id", "/message/${it.id}").submit()
        }

        leftButton.onClick {
            finish()
        }

        messagesList = findViewById<MessagesList>(R.id.messagesList)
        initAdapter()

        val input = findViewById<MessageInput>(R.id.input)

        input.setInputListener(this)

        input.setAttachmentsListener(this)
        // EventBus rejects a second register of the same subscriber, so any earlier registration
        // is dropped first.
        EventBus.getDefault().unregister(this)
        EventBus.getDefault().register(this)
        // The socket is set up for the "userId" extra, which is 0 when absent.
        SocketManager.sharedInstance.initialize(intent.extras.getInt("userId", 0))
        fetchUserInfo()
    }

    @SuppressLint("CheckResult")
    private fun fetchUserInfo() {

        // On success the fetched profile replaces user, so later calls to user() and onSubmit use
        // its id; errors are ignored and keep the previous value.
        HttpClient.api.fetchUserDetail(intent.extras.getInt("userId", 0))
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({
                    userInfo ->
                        user = userInfo
                        textViewTitle.text = userInfo.nickname
                }, {
                    error ->

                })
    }

    /**
     * Undoes the EventBus registration and socket setup done in onCreate.
     */
    override fun onDestroy() {
        super.onDestroy()
        EventBus.getDefault().unregister(this)
        SocketManager.sharedInstance.deinit()
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun messageReceived(event: ConversationReceivedEvent) {
        event.conversations?.forEach {
            // A pushed message is written by the other user of this chat.
            val author = user()
            // The id is a random number as text, so each pushed message gets a distinct id with
            // high likelihood.
            val message = Message(Math.random().toString(), author, it.body)
            messagesAdapter?.addToStart(message, true)
        }
    }

    override fun onSubmit(input: CharSequence): Boolean {
        // The recipient id falls back to the "userId" extra while user is still null, e.g. before
        // fetchUserInfo returns when only "userId" was passed. The bubble is added from the block
        // given to send, once the server has taken the message, not straight away.
        ChatBody(input.toString(), user?.id ?: intent.extras.getInt("userId", 0)).send {
            it.verify {
                val sender = SPManager.getCurrentUser()
                // Needs a stored current user, since the id is forced non-null; a null one throws
                // inside the send callback.
                val author = MessageUser(sender?.id!!.toString(), sender?.nickname, sender?.avatar, true)
                val message = Message(Math.random().toString(), author, input.toString())
                message.createdAt = Date(Calendar.getInstance().timeInMillis)
                messagesAdapter?.addToStart(message, true)
            }
        }
        // Returning true tells MessageInput the text was accepted, so it clears the field even
        // though the bubble appears later.
        return true

    }

    override fun onAddAttachments() {
        // Adds a sample image message locally; nothing is sent.
        messagesAdapter?.addToStart(MessagesFixtures.getImageMessage(), true)
    }

    /**
     * With user null, the id is the "userId" extra.
     */
    override fun user(): MessageUser? {
        return MessageUser((user?.id ?: intent.extras.getInt("userId", 0)).toString(), user?.nickname, user?.avatar, true)
    }

    /**
     * Labels date headers: today and yesterday get fixed words; e.g. a date three days back falls
     * through to the day-month-year template.
     */
    override fun format(date: Date): String {
        return if (DateFormatter.isToday(date)) {
            "今天"
        } else if (DateFormatter.isYesterday(date)) {
            "昨天"
        } else {
            DateFormatter.format(date, DateFormatter.Template.STRING_DAY_MONTH_YEAR)
        }
    }

    private fun initAdapter() {
        // senderId and imageLoader come from the base class; senderId decides which messages
        // chatkit draws as outgoing.
        val adapter = MessagesListAdapter<Message>(super.senderId, super.imageLoader)
        adapter.setLoadMoreListener(this)
        adapter.setDateHeadersFormatter(this)
        messagesAdapter = adapter
        messagesList?.setAdapter(adapter)

        adapter.setOnMessageLongClickListener {
            val clipboard = this.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
            // A long press copies the message's text to the clipboard.
            clipboard.primaryClip = ClipData.newPlainText("Copied Text", it.text)
            toast("复制成功")
        }
        adapter.setOnMessageViewClickListener { view, message ->
            when {
                // Two or more attachments open a menu, exactly one runs its action at once, and a
                // null or empty list does nothing.
                message.attachements != null && message.attachements.size > 1 -> showAttachmentMenu(view, message)
                message.attachements != null && message.attachements.size == 1 -> actionWithMap(message.attachements.first())
                else -> {

                }
            }
        }

    }

    fun showAttachmentMenu(view: View, message: Message) {
        val popupMenu = popupMenu {
            dropdownGravity = Gravity.RIGHT or Gravity.BOTTOM
            section {
                message.attachements.forEach { map ->
                    item {
                        // Each map's "title" becomes the item label, and choosing it runs the same
                        // action as the single-attachment case.
                        label = map["title"]
                        callback = {
                            actionWithMap(map)
                        }
                    }
                }
            }
        }
        popupMenu.show(this, view)
    }

    fun actionWithMap(map: Map<String, String>) {
        // "coupon" and "gift" both open ReceiveActivity with the "value" entry, differing only in
        // the boolean flag; "link" opens "value" as a URI with ACTION_VIEW; any other type is
        // ignored.
        when(map["type"]) {
            "coupon" -> {
                ReceiveActivity.startTargetActivity(this, false, map["value"].toString())
            }
            "link" -> {
                startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(map["value"])))
            }
            "gift" -> {
                ReceiveActivity.startTargetActivity(this, true, map["value"].toString())
            }
        }
    }
}
