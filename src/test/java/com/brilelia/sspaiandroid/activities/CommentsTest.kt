/*
 * Robolectric tests of the comment list, the single-comment screen and the write screen, checked
 * against the shared test server. comments() builds CommentActivity from the extras it reads and
 * returns the controller, so a test can pause and resume it after posting. post() opens the write
 * screen from the intent the list started, types, sends and waits for it to finish. row() finds a
 * visible row by its text. Images is a content provider under the "test.images" authority that
 * answers a picker's content URI with a file path, so image upload runs without a device gallery.
 * Server state is read only under synchronized(server.store).
 */
package com.brilelia.sspaiandroid.activities

import android.Manifest
import android.app.Activity
import android.content.ContentProvider
import android.content.ContentValues
import android.content.Intent
import android.database.Cursor
import android.database.MatrixCursor
import android.net.Uri
import android.support.v7.widget.RecyclerView
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.ListView
import com.brilelia.sspaiandroid.R
import com.brilelia.sspaiandroid.TestServer
import com.brilelia.sspaiandroid.started
import com.brilelia.sspaiandroid.models.CommentType
import com.brilelia.sspaiandroid.services.SPManager
import com.brilelia.sspaiandroid.signIn
import com.brilelia.sspaiandroid.texts
import com.brilelia.sspaiandroid.waitUntil
import java.io.File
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
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowToast
import server.SComment

/**
 * Robolectric supplies the shadows for started intents, toasts, popup windows, content providers
 * and granted permissions used below.
 */
@RunWith(RobolectricTestRunner::class)
class CommentsTest {

    /**
     * A getter, so every use reads TestServer.server at that moment.
     */
    private val server get() = TestServer.server

    @Before
    fun startServer() {
        TestServer.server
        // Logging out before each test keeps a user signed in by another test from carrying over;
        // tests that need one call signIn.
        SPManager.logout()
    }

    /**
     * The pay flag, series id and file flag are passed as extras; with defaults, the screen lists
     * an ordinary article's comments with images off.
     */
    private fun comments(articleId: Int, isPay: Boolean = false, seriesId: Int = 0, fileOn: Boolean = false): ActivityController<CommentActivity> {
        val intent = Intent(RuntimeEnvironment.application, CommentActivity::class.java)
            .putExtra("article_id", articleId).putExtra("extra_is_pay", isPay)
            .putExtra("series_id", seriesId).putExtra("comment_file_on", fileOn)
        return Robolectric.buildActivity(CommentActivity::class.java, intent).setup()
    }

    /**
     * Both the list screen and the detail screen keep their rows in R.id.recycler_view, so one
     * helper serves both.
     */
    private fun Activity.list() = findViewById<RecyclerView>(R.id.recycler_view)

    /** The row of the list that shows [text]. */
    private fun RecyclerView.row(text: String): View =
        (0 until childCount).map { getChildAt(it) }.first { texts(it).contains(text) }

    /** Opens the write screen that [from] started, types [text] and sends it; returns it once finished. */
    private fun post(from: Activity, text: String, pick: ((PostCommentActivity) -> Unit)? = null): PostCommentActivity {
        // nextStartedActivity pops the queued intent, so each post call consumes the single intent
        // that the preceding click started.
        val post = Robolectric.buildActivity(PostCommentActivity::class.java, shadowOf(from).nextStartedActivity).setup().get()
        post.findViewById<EditText>(R.id.editTextInput).setText(text)
        // The optional pick step runs after typing and before sending, which lets a test attach an
        // image.
        pick?.invoke(post)
        post.findViewById<View>(R.id.buttonRightText).performClick()
        // The write screen finishing is the sign that the send succeeded; on failure this wait
        // does not end.
        waitUntil { post.isFinishing }
        return post
    }

    @Test
    fun theListShowsHotFirstThenNewestOnChoiceAndPages() {
        synchronized(server.store) {
            (0..22).forEach {
                server.store.data.comments.add(SComment(id = server.store.newId(), article_id = 1009, user_id = 2,
                    comment = "楼层$it", created_at = 1700000000 + it, like_count = if (it == 0) 5 else 0))
            }
        }
        val activity = comments(1009).get()
        val list = activity.list()
        waitUntil { list.childCount > 0 && texts(list.getChildAt(0)).contains("楼层0") }
        // the hot list pages to its end: 23 rows and no load-more row
        waitUntil { list.scrollToPosition(list.adapter!!.itemCount - 1); list.adapter!!.itemCount == 23 }

        activity.findViewById<View>(R.id.sort_by_time).performClick()
        // Sorting by time must put "楼层22", the newest, first.
        waitUntil { list.scrollToPosition(0); list.childCount > 0 && texts(list.getChildAt(0)).contains("楼层22") }
        // "楼层1" is the second oldest, so its absence shows the time-sorted page replaced the hot
        // rows rather than being appended to them.
        assertFalse(texts(list).contains("楼层1"))

        // paging starts again after the replaced page
        waitUntil { list.scrollToPosition(list.adapter!!.itemCount - 1); texts(list).contains("楼层0") }
    }

    @Test
    fun aPaidColumnArticleUsesTheSeriesCommentsHidesTheSortAndTakesANewComment() {
        signIn(2)
        val controller = comments(1101, isPay = true, seriesId = 201)
        val activity = controller.get()
        val list = activity.list()
        // With the pay flag and series 201 the list shows the column's comments.
        waitUntil { texts(list).contains("第一课讲得清楚。") }
        // A column comment that has not been selected must stay out of the list.
        assertFalse(texts(list).contains("还没被精选的评论。"))
        // The sort control is hidden for paid column articles.
        assertEquals(View.GONE, activity.findViewById<View>(R.id.sort_type).visibility)

        activity.findViewById<View>(R.id.toolbarBottom).performClick()
        post(activity, "订阅后的第一条评论")
        assertEquals("回复成功", ShadowToast.getTextOfLatestToast())
        // Pausing and resuming the screen must bring the new comment into the list.
        controller.pause().resume()
        waitUntil { texts(list).contains("订阅后的第一条评论") }
    }

    @Test
    fun aCommentAndAReplyAreShownAloneWithAButtonToTheirArticle() {
        val main = Robolectric.buildActivity(CommentDetailActivity::class.java, Intent()
            .putExtra("article_id", 1001).putExtra("comment_id", 2001).putExtra("comment_type", CommentType.COMMENT_MAIN.state)).setup().get()
        waitUntil { texts(main.list()).contains("很实用，收藏了。") }

        val reply = Robolectric.buildActivity(CommentDetailActivity::class.java, Intent()
            .putExtra("article_id", 1001).putExtra("comment_id", 2002).putExtra("comment_type", CommentType.COMMENT_SUB.state)).setup().get()
        waitUntil { texts(reply.list()).contains("谢谢喜欢！") }
        reply.findViewById<View>(R.id.action_article).performClick()
        started(reply, ArticleDetailActivity::class.java)
    }

    @Test
    fun aNewCommentIsPostedAndAppearsInTheList() {
        signIn(3)
        // an article, and a free article of a column, whose comment is posted to the column
        for ((article, series) in listOf(1002 to 0, 1102 to 201)) {
            // No pay flag here, only the series id; for 1102 the comment must still appear in the
            // list.
            val controller = comments(article, seriesId = series)
            val activity = controller.get()
            activity.findViewById<View>(R.id.toolbarBottom).performClick()
            // The article id is added to the text, so each loop pass waits for its own comment and
            // not for one left by the pass before.
            post(activity, "快捷键很好用$article")
            controller.pause().resume()
            waitUntil { texts(activity.list()).contains("快捷键很好用$article") }
        }
    }

    @Test
    fun aReplyToACommentIsPostedUnderIt() {
        signIn(1)
        val controller = comments(1001)
        val list = controller.get().list()
        waitUntil { texts(list).contains("日历同步怎么设置？") }
        // The reply button on a row opens the write screen as a reply to that row's comment.
        list.row("日历同步怎么设置？").findViewById<View>(R.id.add_comment).performClick()
        post(controller.get(), "在设置里打开账户同步。")
        controller.pause().resume()
        // The reply can sit below the visible rows, so the list is scrolled to its end on each
        // poll.
        waitUntil { list.scrollToPosition(list.adapter!!.itemCount - 1); texts(list).contains("在设置里打开账户同步。") }
        // last picks the newest matching comment; its parent_id must be 2003, the id of the
        // comment that was answered.
        assertEquals(2003, synchronized(server.store) { server.store.data.comments.last { it.comment == "在设置里打开账户同步。" }.parent_id })
    }

    @Test
    fun anEmptyCommentIsRefused() {
        signIn(1)
        val activity = comments(1002).get()
        activity.findViewById<View>(R.id.toolbarBottom).performClick()
        val post = Robolectric.buildActivity(PostCommentActivity::class.java, shadowOf(activity).nextStartedActivity).setup().get()
        // Sending with the input left empty.
        post.findViewById<View>(R.id.buttonRightText).performClick()
        waitUntil { ShadowToast.getTextOfLatestToast() == "评论不能为空" }
        // The write screen must stay open after a refusal.
        assertFalse(post.isFinishing)
    }

    @Test
    fun aCommentIsLiked() {
        signIn(4)
        val list = comments(1001).get().list()
        waitUntil { texts(list).contains("日历同步怎么设置？") }
        // The count is read before the click so that the check below proves an increase of exactly
        // one.
        val before = synchronized(server.store) { server.store.comment(2003)!!.like_count }
        list.row("日历同步怎么设置？").findViewById<View>(R.id.imageViewLike).performClick()
        // The toast is checked at once, before the server confirms, so the screen shows it without
        // waiting for the reply.
        assertEquals("点赞成功", ShadowToast.getTextOfLatestToast())
        waitUntil { synchronized(server.store) { 4 in server.store.comment(2003)!!.liked_by } }
        assertEquals(before + 1, synchronized(server.store) { server.store.comment(2003)!!.like_count })

        // the like taken back leaves the comment not disliked: the menu offers a dislike
        list.row("日历同步怎么设置？").findViewById<View>(R.id.imageViewLike).performClick()
        assertEquals("取消点赞", ShadowToast.getTextOfLatestToast())
        waitUntil { synchronized(server.store) { 4 !in server.store.comment(2003)!!.liked_by } }
        list.row("日历同步怎么设置？").findViewById<View>(R.id.imageViewMore).performClick()
        // The popup's content holds a ListView somewhere inside it, which listView finds.
        val menu = shadowOf(RuntimeEnvironment.getApplication()).latestPopupWindow.contentView.listView()!!
        // Its first item must offer a dislike.
        assertTrue((menu.adapter.getItem(0) as MenuItem).title.startsWith("踩一下"))
    }

    /**
     * Depth-first search that returns the view itself if it is a ListView, else the first ListView
     * among its descendants, or null.
     */
    private fun View.listView(): ListView? = this as? ListView
        ?: (this as? ViewGroup)?.let { g -> (0 until g.childCount).asSequence().mapNotNull { g.getChildAt(it).listView() }.firstOrNull() }

    /**
     * Every query returns a one-row cursor with only the MediaStore DATA column, which is where
     * the write screen reads the picked file's path.
     */
    class Images : ContentProvider() {
        override fun onCreate() = true
        override fun query(uri: Uri, projection: Array<out String>?, selection: String?, args: Array<out String>?, sort: String?): Cursor =
            MatrixCursor(arrayOf(android.provider.MediaStore.Images.Media.DATA)).apply { addRow(arrayOf(picture.path + if (uri.lastPathSegment == "gone") ".gone" else "")) }
        override fun getType(uri: Uri): String = "image/jpeg"
        override fun insert(uri: Uri, values: ContentValues?): Uri? = null
        override fun delete(uri: Uri, selection: String?, args: Array<out String>?) = 0
        override fun update(uri: Uri, values: ContentValues?, selection: String?, args: Array<out String>?) = 0

        companion object {
            /**
             * Created once and shared by every test; byte i is i.toByte(), which wraps, so index
             * 200 holds -56 and the pattern repeats every 256 bytes.
             */
            val picture: File by lazy { File.createTempFile("picked", ".jpg").apply { writeBytes(ByteArray(2048) { it.toByte() }) } }
        }
    }

    @Test
    fun aReplyWhoseImageFailsToUploadSaysSoAndStays() {
        signIn(1)
        Robolectric.setupContentProvider(Images::class.java, "test.images")
        // The permission is granted so that the write screen may read the file path it gets from
        // the provider.
        shadowOf(RuntimeEnvironment.application).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE)
        val activity = comments(1001, fileOn = true).get()
        waitUntil { texts(activity.list()).contains("日历同步怎么设置？") }
        activity.list().row("日历同步怎么设置？").findViewById<View>(R.id.add_comment).performClick()
        val post = Robolectric.buildActivity(PostCommentActivity::class.java, shadowOf(activity).nextStartedActivity).setup().get()
        post.findViewById<EditText>(R.id.editTextInput).setText("图没传上")
        // Tapping the preview starts the picker for a result, which the next line answers.
        post.findViewById<View>(R.id.previewImage).performClick()
        // the picked image's file is gone by the time the reply is sent
        shadowOf(post).receiveResult(shadowOf(post).nextStartedActivityForResult.intent, Activity.RESULT_OK,
            Intent().setData(Uri.parse("content://test.images/gone")))
        post.findViewById<View>(R.id.buttonRightText).performClick()
        // The failed upload must show the failure toast, and the write screen must stay open.
        waitUntil { ShadowToast.getTextOfLatestToast() == "评论失败" }
        assertFalse(post.isFinishing)
    }

    @Test
    fun aCommentWithAnImageUploadsItAndTheImageOpensInTheViewer() {
        signIn(2)
        Robolectric.setupContentProvider(Images::class.java, "test.images")
        shadowOf(RuntimeEnvironment.application).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE)
        // a paid article of a column, whose list is the column's
        val controller = comments(1103, isPay = true, seriesId = 201, fileOn = true)
        val activity = controller.get()
        activity.findViewById<View>(R.id.toolbarBottom).performClick()
        // The picked image is attached inside post's pick step, before the comment is sent.
        post(activity, "附一张图") { post ->
            post.findViewById<View>(R.id.previewImage).performClick()
            val pick = shadowOf(post).nextStartedActivityForResult
            // The picker is started with ACTION_PICK, and its answer carries the provider URI.
            assertEquals(Intent.ACTION_PICK, pick.intent.action)
            shadowOf(post).receiveResult(pick.intent, Activity.RESULT_OK, Intent().setData(Uri.parse("content://test.images/1")))
        }
        // single() requires the comment to carry exactly one file; the part of its file_path after
        // "/upload/" is the key the server stored the upload under.
        val key = synchronized(server.store) { server.store.data.comments.last { it.comment == "附一张图" }.files.single()["file_path"].asString }
            .substringAfter("/upload/")
        // The uploaded bytes must match the picked file exactly.
        waitUntil { synchronized(server.store) { server.store.files[key]?.contentEquals(Images.picture.readBytes()) == true } }

        controller.pause().resume()
        val list = activity.list()
        waitUntil { texts(list).contains("附一张图") }
        val image = list.row("附一张图").findViewById<View>(R.id.comment_file)
        // The row's image view is visible only for a comment that has a file.
        assertEquals(View.VISIBLE, image.visibility)
        image.performClick()
        val viewer = shadowOf(activity).nextStartedActivity
        assertEquals(ImageViewerActivity::class.java.name, viewer.component?.className)
        // The viewer's "url" extra ends with the same key, so it opens the uploaded file.
        assertTrue(viewer.getStringExtra("url")!!.endsWith(key))
    }
}
