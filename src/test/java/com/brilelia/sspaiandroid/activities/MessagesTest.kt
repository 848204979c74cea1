/*
 * Tests the message tab and the chat screen: the notification and conversation pages, a chat's
 * paged history, sending over HTTP and receiving over the web socket, SocketManager's
 * reconnection, message attachments, and a push broadcast that becomes a system notification. Most
 * tests first sign in a user of their own made by freshUser(), so messages and notifications that
 * other tests add to the shared store stay out of view. Data is added to the store under its lock
 * because server threads read it. Other users' actions go straight to the server's HTTP API with
 * their own tokens, and lists are checked by the texts of their laid-out rows.
 */
package com.brilelia.sspaiandroid.activities

import android.app.NotificationManager
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.support.v7.app.AlertDialog
import android.support.v7.widget.RecyclerView
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.brilelia.sspaiandroid.R
import com.brilelia.sspaiandroid.TestServer
import com.brilelia.sspaiandroid.started
import com.brilelia.sspaiandroid.clickText
import com.brilelia.sspaiandroid.activities.Me.SettingActivity
import com.brilelia.sspaiandroid.fragments.MessageFragment
import com.brilelia.sspaiandroid.manager.SocketManager
import com.brilelia.sspaiandroid.manager.SocketState
import com.malinskiy.superrecyclerview.SuperRecyclerView
import com.brilelia.sspaiandroid.models.CommentType
import com.brilelia.sspaiandroid.models.User
import com.brilelia.sspaiandroid.models.toJSONString
import com.brilelia.sspaiandroid.services.SPManager
import com.brilelia.sspaiandroid.texts
import com.brilelia.sspaiandroid.waitUntil
import com.stfalcon.chatkit.messages.MessageInput
import com.stfalcon.chatkit.messages.MessagesList
import okhttp3.MediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody
import okhttp3.WebSocket
import kotlin.concurrent.thread
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import server.SMessage
import server.SNotification
import server.SPurchase
import server.SUser

@RunWith(RobolectricTestRunner::class)
class MessagesTest {

    /**
     * Both are getters, so every use reads the current TestServer object.
     */
    private val server get() = TestServer.server
    private val store get() = TestServer.server.store

    @Before
    fun startServer() {
        TestServer.server
        // Logging out keeps a user from an earlier test off the screen until freshUser signs one
        // in.
        SPManager.logout()
    }

    /** A user of its own for each test, signed in; returns its id. */
    private fun freshUser(): Int {
        // The id is taken and the user added under one lock, since server threads read the same
        // store.
        val id = synchronized(store) { store.newId().also { store.data.users.add(SUser(id = it, nickname = "u$it")) } }
        // server.login issues a token for the id, and SPManager keeps both as the signed-in user.
        SPManager.login(id, server.login(id))
        return id
    }


    /**
     * Only laid-out children are searched, so the row must be on screen; first() throws when no
     * row contains the text.
     */
    private fun RecyclerView.row(text: String): View =
        (0 until childCount).map { getChildAt(it) }.first { texts(it).contains(text) }

    private fun messageTab(): MainTabActivity {
        val main = Robolectric.buildActivity(MainTabActivity::class.java).setup().get()
        clickText(main.findViewById(R.id.mainTab), "信息")
        return main
    }

    /** The list of the 信息 tab's page [index]: 0 notifications, 1 conversations. */
    private fun pageList(main: MainTabActivity, index: Int): RecyclerView {
        val tab = main.supportFragmentManager.fragments.filterIsInstance<MessageFragment>().first()
        // The page's fragment may have no view yet, hence the wait.
        waitUntil { tab.fragments[index].view != null }
        return tab.fragments[index].view!!.findViewById<SuperRecyclerView>(R.id.containerSuperRecyclerView).recyclerView
    }

    @Test
    fun theMessageTabHoldsNotificationsAndPrivateMessages() {
        val main = messageTab()
        waitUntil { main.findViewById<View>(R.id.messageTab) != null }
        assertTrue(texts(main.findViewById(R.id.messageTab)).containsAll(listOf("通知", "私信")))
        // a new view of the tab, as when it comes back from the back stack, gets its title too
        val tab = main.supportFragmentManager.fragments.filterIsInstance<MessageFragment>().first()
        // Detaching and attaching destroy and recreate the fragment's view, which must then set
        // the toolbar title again.
        main.supportFragmentManager.beginTransaction().detach(tab).commitNow()
        main.supportFragmentManager.beginTransaction().attach(tab).commitNow()
        assertEquals("消息", tab.view!!.findViewById<TextView>(R.id.toolbar_title).text.toString())
    }

    @Test
    fun notificationsPageShowTheUnreadHeaderOpenTheirCommentOrArticleAndClearOnSignOut() {
        val me = freshUser()
        synchronized(store) {
            store.data.purchases.add(SPurchase(me, 201, 1))
            // The reply is added first and the eleven likes after it, with actors Cai1 to Cai11,
            // so Cai11 sits at the top of the list and the reply at the bottom.
            store.notify(SNotification(user_id = me, type = 1, action = "评论被回复", format = "%[1]s %[2]s「%[4]s」",
                target_types = mutableListOf("user", "action", "article", "comment", "commentreply"),
                target_ids = mutableListOf(1, 0, 1001, 2001, 2002),
                target_descriptions = mutableListOf("Ada", "回复了你的评论", "把待办清单搬进日历", "插件才花了$5", "谢谢喜欢！"), actor_id = 1))
            (1..11).forEach {
                store.notify(SNotification(user_id = me, type = 2, action = "文章被点赞", format = "%[1]s %[2]s「%[3]s」",
                    target_types = mutableListOf("user", "action", "article"), target_ids = mutableListOf(3, 0, 1003),
                    target_descriptions = mutableListOf("Cai$it", "赞了你的文章", "一周的读书笔记"), actor_id = 3))
            }
        }
        // The stored reply object is kept so its is_read flag can be watched later.
        val reply = synchronized(store) { store.data.notifications.first { it.user_id == me && it.action == "评论被回复" } }
        val main = messageTab()
        val list = pageList(main, 0)
        waitUntil { texts(list).contains("Cai11 赞了你的文章") }
        // Row 0 is the newest like, and its new marker shows that it is unread.
        waitUntil { list.getChildAt(0).findViewById<View>(R.id.imageViewNew)?.visibility == View.VISIBLE }

        server.failing += "GET article/info/get"
        try {
            // With the article request failing, the row's loading dialog must still close.
            list.row("Cai11 赞了你的文章").performClick()
            val loading = ShadowDialog.getLatestDialog()
            waitUntil { !loading.isShowing }
        } finally {
            server.failing -= "GET article/info/get"
        }
        list.row("Cai11 赞了你的文章").performClick()
        started(main, ArticleDetailActivity::class.java)
        // Opening the notification marks it read in the store.
        waitUntil { synchronized(store) { store.data.notifications.first { it.target_descriptions[0] == "Cai11" && it.user_id == me }.is_read } }
        // The rows are rebound after the read change, and the next like, Cai10, must still be
        // listed.
        list.adapter!!.notifyDataSetChanged()
        waitUntil { texts(list).contains("Cai10 赞了你的文章") }

        // Scrolling sits inside the wait so each try reaches the current end, which can grow as
        // more rows load, until the reply at the bottom is laid out.
        waitUntil { list.scrollToPosition(list.adapter!!.itemCount - 1); texts(list).contains("Ada 回复了你的评论") }
        list.row("Ada 回复了你的评论").performClick()
        val detail = shadowOf(main).nextStartedActivity
        assertEquals(CommentDetailActivity::class.java.name, detail.component?.className)
        // The reply opens the comment screen for 2002, its last target id (the "commentreply"
        // target), as a sub-comment.
        assertEquals(2002, detail.getIntExtra("comment_id", 0))
        assertEquals(CommentType.COMMENT_SUB.state, detail.getIntExtra("comment_type", 0))
        waitUntil { synchronized(store) { reply.is_read } }

        val setting = Robolectric.buildActivity(SettingActivity::class.java).setup().get()
        // Signing out from settings and confirming must empty the notifications page.
        setting.findViewById<View>(R.id.textViewLogout).performClick()
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        waitUntil { texts(list).none { it.contains("赞了你的文章") } }
    }

    @Test
    fun conversationsAreListedAndEachOpensTheChat() {
        val me = freshUser()
        synchronized(store) {
            // One message comes from user 2 and one goes to user 3; each conversation is listed
            // under the other user's name with its message.
            store.data.messages.add(SMessage(store.newId(), 2, me, "来自 Bo 的问候", 1700000000))
            store.data.messages.add(SMessage(store.newId(), me, 3, "给 Cai 的私信", 1700000100))
        }
        val main = messageTab()
        clickText(main.findViewById(R.id.messageTab), "私信")
        val list = pageList(main, 1)
        waitUntil { texts(list).containsAll(listOf("Bo", "来自 Bo 的问候", "Cai", "给 Cai 的私信")) }
        list.row("Bo").performClick()
        val chat = shadowOf(main).nextStartedActivity
        assertEquals(ConversationActivity::class.java.name, chat.component?.className)
        // The chat gets the other user's id in the "userId" extra.
        assertEquals(2, chat.getIntExtra("userId", 0))
    }

    /**
     * Opens a chat with the user passed as JSON in "user" and the id in "userId".
     */
    private fun chat(with: User) = chat(Intent(RuntimeEnvironment.application, ConversationActivity::class.java)
        .putExtra("user", with.toJSONString()).putExtra("userId", with.id))

    /**
     * Returns the controller rather than the activity, so a test can drive the chat's lifecycle.
     */
    private fun chat(intent: Intent) = Robolectric.buildActivity(ConversationActivity::class.java, intent).setup()

    /** Posts a message from [from] to [to] through the API, as another device would. */
    private fun send(from: Int, to: Int, body: String) = OkHttpClient().newCall(Request.Builder().url(server.baseUrl + "message/insert")
        .header("Authorization", "Bearer ${server.login(from)}")
        .post(RequestBody.create(MediaType.parse("application/json"), "{\"receive_id\":$to,\"body\":\"$body\"}")).build()).execute()

    private fun ConversationActivity.submit(text: String) = findViewById<MessageInput>(R.id.input).run {
        inputEditText.setText(text)
        button.performClick()
    }

    /**
     * Rows of this view type are left out when messages are counted.
     */
    private val DATE_HEADER = 130

    private fun ConversationActivity.messages() = findViewById<MessagesList>(R.id.messagesList)

    @Test
    fun theChatLoadsItsHistoryInPagesSendsAndReceivesOverTheSocket() {
        val me = freshUser()
        synchronized(store) {
            (1..55).forEach { store.data.messages.add(SMessage(store.newId(), if (it % 2 == 0) me else 2, if (it % 2 == 0) 2 else me, "第${it}条", 1700000000 + it)) }
        }
        val chat = chat(User(id = 2, nickname = "Bo"))
        val activity = chat.get()
        val list = activity.messages()
        waitUntil { texts(list).contains("第55条") }
        assertEquals("Bo", activity.textViewTitle.text.toString())
        val adapter = list.adapter!!
        val shown = { (0 until adapter.itemCount).count { adapter.getItemViewType(it) != DATE_HEADER } }
        // Scrolling inside the wait loads each older page in turn until 第1条 arrives, and then all
        // 55 messages are in the adapter.
        waitUntil { list.scrollToPosition(adapter.itemCount - 1); texts(list).contains("第1条") }
        assertEquals(55, shown())

        activity.submit("你好，Bo")
        waitUntil { texts(list).contains("你好，Bo") }
        // The sent message is also stored on the server, with this user as sender and 2 as
        // receiver.
        assertTrue(synchronized(store) { store.data.messages.any { it.sender_id == me && it.receive_id == 2 && it.body == "你好，Bo" } })

        // The socket for this user must be open before other users' messages are sent.
        waitUntil { server.socketCount(me) > 0 }
        // a message from Cai belongs to another chat and stays out of this one
        assertTrue(send(3, me, "我是 Cai").body()!!.string().contains("\"error\":0"))
        // a frame that is not JSON leaves the socket open
        server.push(me, 2, "replay command 1")
        assertTrue(send(2, me, "收到，谢谢").body()!!.string().contains("\"error\":0"))
        waitUntil { texts(list).contains("收到，谢谢") }
        // Only user 2's message reaches this chat; the one from user 3 stays out.
        assertFalse(texts(list).contains("我是 Cai"))
        // 第55条 came from user 2, so the pushed reply from user 2 must use the same incoming row
        // type.
        assertEquals(list.adapter!!.getItemViewType(list.getChildAdapterPosition(list.row("第55条"))),
            list.adapter!!.getItemViewType(list.getChildAdapterPosition(list.row("收到，谢谢"))))

        // back from another screen, the chat shows its newest page once
        chat.pause().stop().restart().resume()
        // After the restart the adapter holds 50 messages rather than the 57 of this chat: the
        // history is reloaded as one page instead of being appended.
        waitUntil { shown() == 50 }
    }

    @Test
    fun aChatOpenedWithOnlyAUserIdSendsToThatUserAndARefusedMessageIsNotShown() {
        val me = freshUser()
        messageTab()
        // With the user detail request failing, the chat only has the id from "userId".
        server.failing += "GET user/detail/get"
        try {
            val activity = chat(Intent(RuntimeEnvironment.application, ConversationActivity::class.java).putExtra("userId", 2)).get()
            activity.submit("只知道编号")
            waitUntil { texts(activity.messages()).contains("只知道编号") }
            assertTrue(synchronized(store) { store.data.messages.any { it.sender_id == me && it.receive_id == 2 && it.body == "只知道编号" } })
        } finally {
            server.failing -= "GET user/detail/get"
        }

        // The server refuses messages for this user; its 用户不存在 error shows as a toast and the
        // message is not added to the list.
        val gone = chat(User(id = 999999, nickname = "Gone")).get()
        gone.submit("还在吗")
        waitUntil { ShadowToast.getTextOfLatestToast() == "用户不存在" }
        assertFalse(texts(gone.messages()).contains("还在吗"))
    }

    @Test
    fun theSocketReconnectsAfterAFailureAndSendsFromAWorkerThread() {
        val me = freshUser()
        val list = chat(User(id = 2, nickname = "Bo")).get().messages()
        waitUntil { server.socketCount(me) > 0 }
        val socket = SocketManager.sharedInstance
        // Reads a private field of the shared SocketManager by reflection.
        fun field(name: String) = SocketManager::class.java.getDeclaredField(name).apply { isAccessible = true }.get(socket)
        (field("webSocket") as WebSocket).cancel()
        waitUntil { field("socketState") == SocketState.FAILED }

        val results = java.util.Collections.synchronizedList(mutableListOf<Boolean>())
        @Suppress("UNCHECKED_CAST")
        val callback = { ok: Boolean, _: String -> results.add(ok); null } as (Boolean, String) -> Void
        // Two sends from a worker thread while the socket is down: the first fails with the
        // network toast, and the second succeeds once the socket is back.
        thread { socket.sendMessage("你好", 2, callback); socket.sendMessage("你好", 2, callback) }
        waitUntil(15000) { results == listOf(false, true) }
        assertEquals("网络不可用，请检查你的网络设置", ShadowToast.getTextOfLatestToast())
        // Once reconnected, the socket delivers incoming messages to the open chat again.
        waitUntil { server.socketCount(me) > 0 }
        assertTrue(send(2, me, "又连上了").body()!!.string().contains("\"error\":0"))
        waitUntil { texts(list).contains("又连上了") }
    }

    @Test
    fun aLongPressCopiesAndAttachmentsOpenTheGiftOrTheBrowser() {
        val me = freshUser()
        val link = server.baseUrl + "post/1001"
        synchronized(store) {
            // Each body wraps its shown text in [a] markup, with either a gift tag holding a hash
            // or a link tag holding a URL.
            store.data.messages.add(SMessage(store.newId(), 2, me, "[a]领取礼物[gift]gift-hash-1[/gift][/a]", 1700000000))
            store.data.messages.add(SMessage(store.newId(), 2, me, "[a]打开链接[link]$link[/link][/a]", 1700000001))
        }
        val activity = chat(User(id = 2, nickname = "Bo")).get()
        val list = activity.messages()
        waitUntil { texts(list).containsAll(listOf("领取礼物", "打开链接")) }

        // A long press copies the shown text, not the markup.
        list.row("领取礼物").performLongClick()
        assertEquals("复制成功", ShadowToast.getTextOfLatestToast())
        val clipboard = activity.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
        assertEquals("领取礼物", clipboard.primaryClip!!.getItemAt(0).text.toString())

        // A gift opens ReceiveActivity with its hash, and a link opens a view intent for its URL.
        list.row("领取礼物").performClick()
        val gift = shadowOf(activity).nextStartedActivity
        assertEquals(ReceiveActivity::class.java.name, gift.component?.className)
        assertEquals("gift-hash-1", gift.getStringExtra("hash"))

        list.row("打开链接").performClick()
        val browser = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, browser.action)
        assertEquals(link, browser.dataString)
    }

    @Test
    fun aPushMessageShowsANotificationThatOpensItsPayColumnArticle() {
        val context = RuntimeEnvironment.application
        // The broadcast carries the push action, the app's package as its category, the message
        // text, and a JSON extra with series_id and article.
        context.sendBroadcast(Intent("cn.jpush.android.intent.MESSAGE_RECEIVED").addCategory(context.packageName)
            .putExtra("cn.jpush.android.MESSAGE", "栏目更新了")
            .putExtra("cn.jpush.android.EXTRA", "{\"series_id\":\"201\",\"article\":\"1101\"}"))
        val manager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        // The receiver posts the notification with id 2 asynchronously, so it is awaited.
        waitUntil { shadowOf(manager).getNotification(2) != null }
        val notification = shadowOf(manager).getNotification(2)
        assertEquals("栏目更新了", shadowOf(notification).contentText.toString())

        // The tap intent targets MainTabActivity and carries the extras, so launching with it
        // opens the pay column's article.
        val tap = shadowOf(notification.contentIntent).savedIntent
        assertEquals(MainTabActivity::class.java.name, tap.component?.className)
        val main = Robolectric.buildActivity(MainTabActivity::class.java, tap).setup().get()
        // peekNextStartedActivity leaves the intent in place, so it can be polled on each try.
        waitUntil { shadowOf(main).peekNextStartedActivity()?.component?.className == ArticleDetailActivity::class.java.name }
    }
}
