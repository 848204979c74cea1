/*
 * Lets the user write a new comment on an article, or a reply to an existing comment, optionally
 * with one picked image, and sends it through HttpClient.api. startInstance packs the ids into
 * intent extras, and lazy properties read them back on first access. The send button calls
 * replyComment, which picks one of four request chains by whether commentId is positive and
 * whether imageUri is set. With an image, the comment is posted first, then an attachment record
 * is inserted, the file is uploaded by upload, and the attachment is linked to the new comment's
 * id. imageUri is shared state: onActivityResult sets it after the picker opened by startPickImage
 * returns, and the remove button clears it.
 */
package com.brilelia.sspaiandroid.activities

import android.Manifest
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.View
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView

import com.qiniu.android.storage.UpCompletionHandler
import com.qiniu.android.storage.UploadManager
import com.brilelia.sspaiandroid.R
import com.brilelia.sspaiandroid.models.Article
import com.brilelia.sspaiandroid.models.Comment
import com.brilelia.sspaiandroid.models.toArtitle
import com.brilelia.sspaiandroid.models.toComment
import com.brilelia.sspaiandroid.services.UsageEvent
import com.brilelia.sspaiandroid.services.network.AttachmentCommentInsert
import com.brilelia.sspaiandroid.services.network.AttachmentCommentReply
import com.brilelia.sspaiandroid.services.network.CnameBody
import com.brilelia.sspaiandroid.services.network.CommentBody
import com.brilelia.sspaiandroid.services.network.CommentReplyBody
import com.brilelia.sspaiandroid.services.network.HttpClient
import com.brilelia.sspaiandroid.services.network.SeriesCommentBody
import com.brilelia.sspaiandroid.services.network.apiresponse.AttachmentInsert
import com.brilelia.sspaiandroid.services.network.apiresponse.FetchResult
import com.brilelia.sspaiandroid.utils.observeOnIO
import com.brilelia.sspaiandroid.utils.observeOnMain
import com.brilelia.sspaiandroid.utils.subscribeOnIO
import com.brilelia.sspaiandroid.utils.subscribeSafely
import com.tbruyelle.rxpermissions2.RxPermissions

import io.reactivex.Observable

import java.io.File

import org.jetbrains.anko.onClick
import org.jetbrains.anko.toast

class PostCommentActivity : BaseActivity() {

    companion object {
        /**
         * Reply extras are written only when commentId is non-null, so a null commentId leaves
         * comment_id absent; the activity then reads -1 and replyComment posts a top-level
         * comment.
         */
        fun startInstance(
            context: Context,
            articleId: Int,
            commentId: Int? = null,
            replyId: Int? = null,
            replyComment: String? = null,
            canSendImage: Boolean = false,
            seriesId: Int = 0
        ) {
            val intent = Intent(context, PostCommentActivity::class.java)
            with(intent) {
                putExtra("article_id", articleId)
                putExtra("can_send_image", canSendImage)
                putExtra("series_id", seriesId)
                commentId?.let {
                    putExtra("comment_id", it)
                    putExtra("reply_id", replyId)
                    putExtra("reply_comment", replyComment)
                }
            }
            context.startActivity(intent)
        }
    }

    /**
     * Tags the picker launch in startPickImage so that onActivityResult can tell that result apart
     * from others.
     */
    private val REQUEST_CODE = 1616

    private val articleId: Int by lazy {
        intent.getIntExtra("article_id", 0)
    }

    /**
     * Defaults to -1 when the extra is absent. Any value above zero sends replyComment down the
     * reply requests.
     */
    private val commentId: Int by lazy {
        intent.getIntExtra("comment_id", -1)
    }

    private val replyId: Int by lazy {
        intent.getIntExtra("reply_id", 0)
    }

    private val replyComment: String? by lazy {
        intent.getStringExtra("reply_comment")
    }

    private val canSendImage: Boolean by lazy {
        intent.getBooleanExtra("can_send_image", false)
    }

    private val seriesId: Int by lazy {
        // Zero means no series. A positive value is used only by the text-only new-comment path,
        // which then posts to the series endpoint.
        intent.getIntExtra("series_id", 0)
    }

    /**
     * Reads the "comment" extra, which startInstance does not set. When it parses to a value,
     * onCreate shows its text above the input; otherwise that view is hidden.
     */
    private val comment: Comment? by lazy {
        intent.extras.getString("comment")?.toComment()
    }

    private val article: Article? by lazy {
        intent.extras.getString("article")?.toArtitle()
    }

    /**
     * Null means no image. replyComment checks it to choose an image chain, and upload resolves it
     * to a file through fileWithUri.
     */
    private var imageUri: Uri? = null

    private val uploadManager by lazy {
        val config = com.qiniu.android.storage.Configuration.Builder()
                .chunkSize(512 * 1024)        // 分片上传时，每片的大小
                .putThreshhold(1024 * 1024)   // 启用分片上传阀值
                .connectTimeout(10)           // 链接超时（秒）
                .useHttps(HttpClient.baseUrl.startsWith("https"))               // 是否使用https上传域名
                .responseTimeout(60)          // 服务器响应超时（秒）
                .zone(com.qiniu.android.common.FixedZone(arrayOf(HttpClient.baseUrl.substringAfter("://").substringBefore("/") + "/upload")))        // 空间所在 zone
                .build()
        UploadManager(config)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_comment_post)
        textViewTitle.setText("写评论")
        leftButton.visibility = View.VISIBLE
        leftButton.onClick { finish() }
        buttonRightText.visibility = View.VISIBLE
        comment?.apply {
            findViewById<TextView>(R.id.textViewComment).text = this.comment
        }
        // The quoted-comment view is visible only when the comment extra parsed to a non-null
        // value.
        findViewById<TextView>(R.id.textViewComment).visibility = if (comment == null) {
            View.GONE
        } else {
            View.VISIBLE
        }
        buttonRightText.text = "发送"
        buttonRightText.onClick {
            replyComment()
        }
        initialView()

        // Submits one usage event per creation, with a generic path and a path carrying this
        // article's id.
        UsageEvent(
            "/post/id/comment/add",
            "/post/${articleId}/comment/add"
        ).submit()
    }

    private fun initialView() {
        // The image area is hidden unless the caller allowed images. imageUri then stays null, and
        // every send takes a text-only chain.
        if (!canSendImage) {
            findViewById<FrameLayout>(R.id.addImageLayout).visibility = View.GONE
        }
        findViewById<ImageView>(R.id.previewImage).setImageDrawable(getDrawable(R.drawable.ic_photo))
        findViewById<ImageView>(R.id.previewImage).setOnClickListener {
            startPickImage()
        }
        // Clearing imageUri here is what makes the next send skip the attachment steps.
        findViewById<ImageView>(R.id.removeImage).setOnClickListener {
            findViewById<ImageView>(R.id.removeImage).visibility = View.GONE
            imageUri = null
            findViewById<ImageView>(R.id.previewImage).setImageDrawable(getDrawable(R.drawable.ic_photo))
        }
    }

    private fun startPickImage() {
        // Read-storage permission is requested first. The picker opens only if it is granted; a
        // denial shows a toast.
        RxPermissions(this)
            .request(Manifest.permission.READ_EXTERNAL_STORAGE)
            .subscribeSafely {
                if (it) {
                    val intent = Intent()
                    intent.action = Intent.ACTION_PICK
                    intent.type = "image/*"
                    startActivityForResult(
                        intent,
                        REQUEST_CODE
                    )
                } else {
                    toast("没有权限")
                }
            }
    }

    /**
     * Uploads the picked image under the inserted attachment's key and token. The chain goes on to
     * link the attachment to the comment only once the upload has succeeded; a failed upload ends
     * it in error. The uploader answers on the main thread, so the chain goes back to an io thread
     * for the requests that follow.
     */
    private fun upload(inserted: FetchResult<AttachmentInsert>): Observable<FetchResult<AttachmentInsert>> =
        Observable.create<FetchResult<AttachmentInsert>> { emitter ->
            uploadManager.put(
                fileWithUri(imageUri),
                inserted.data.key,
                inserted.data.token,
                UpCompletionHandler { _, info, _ ->
                    if (info.isOK) { emitter.onNext(inserted); emitter.onComplete() }
                    else emitter.onError(IllegalStateException(info.error))
                },
                null
            )
        }.observeOnIO()

    private fun replyComment() {
        val content = findViewById<EditText>(R.id.editTextInput).text.toString()
        // A positive commentId means a reply. The default of -1, and zero, fall through to the
        // new-comment branch.
        if (commentId > 0) { // reply comment
            val body = CommentReplyBody(content, articleId, commentId, replyId)
            if (imageUri != null) {
                // The order is required because the reply must exist before its id can be passed
                // to the attachment link. A non-zero error field becomes an Observable error, so
                // no attachment is inserted or uploaded.
                HttpClient.api.commentReply(body)
                    .flatMap { commentResult ->
                        if (commentResult.error != 0) {
                            return@flatMap Observable.error<AttachmentCommentReply>(
                                IllegalStateException(
                                    commentResult.msg
                                )
                            )
                        }
                        // The attachment name is the millisecond clock value followed by .jpg,
                        // whatever the picked file's type.
                        HttpClient.api.attachmentInsert(CnameBody("${System.currentTimeMillis()}.jpg"))
                            .flatMap { upload(it) }
                            .map {
                                AttachmentCommentReply(
                                    it.data.id,
                                    it.data.key,
                                    commentResult.id
                                )
                            }
                    }
                    .flatMap {
                        HttpClient.api.attachmentCommentReply(it)
                    }
                    .subscribeOnIO()
                    .observeOnMain()
                    .subscribe(
                        {
                            // Reached once the link request emits; its response body is not read
                            // here.
                            toast("回复成功")
                            finish()
                        }, {
                            // Every failure in the chain ends here with the same toast, including
                            // a non-zero reply error, a failed upload or a network error. The
                            // screen stays open, so the text can be sent again.
                            toast("评论失败")
                        }
                    )
            } else {
                // Without an image, one request is enough. A non-zero error field is shown with
                // the server's message, and a null message gives an empty toast.
                HttpClient.api.commentReply(body)
                    .subscribeOnIO()
                    .observeOnMain()
                    .subscribe(
                        {
                            if (it.error == 0) {
                                toast("回复成功")
                                finish()
                            } else {
                                toast(it.msg ?: "")
                            }
                        }, {
                            toast("评论失败")
                        }
                    )
            }
        } else {
            val body = CommentBody(content, articleId)
            if (imageUri != null) {
                // Follows the same order as the reply path, using commentPost and
                // attachmentCommentInsert. seriesId plays no part in this chain.
                HttpClient.api.commentPost(body)
                    .flatMap { commentResult ->
                        if (commentResult.error != 0) {
                            return@flatMap Observable.error<AttachmentCommentInsert>(
                                IllegalStateException(
                                    commentResult.msg
                                )
                            )
                        }
                        HttpClient.api.attachmentInsert(CnameBody("${System.currentTimeMillis()}.jpg"))
                            .flatMap { upload(it) }
                            .map {
                                AttachmentCommentInsert(
                                    it.data.id,
                                    it.data.key,
                                    commentResult.id
                                )
                            }
                    }
                    .flatMap {
                        HttpClient.api.attachmentCommentInsert(it)
                    }
                    .subscribeOnIO()
                    .observeOnMain()
                    .subscribe(
                        {
                            toast("回复成功")
                            finish()
                        }, {
                            toast("评论失败")
                        }
                    )
            } else {
                // Only text-only new comments consider seriesId; a positive value swaps the
                // endpoint and adds the series id to the body.
                val observable = if (seriesId > 0) {
                    HttpClient.api.seriesCommentPost(SeriesCommentBody(content, articleId, seriesId))
                } else {
                    HttpClient.api.commentPost(body)
                }
                observable
                    .subscribeOnIO()
                    .observeOnMain()
                    .subscribe(
                        {
                            if (it.error == 0) {
                                toast("回复成功")
                                finish()
                            } else {
                                toast(it.msg ?: "")
                            }
                        }, {
                            toast("评论失败")
                        }
                    )
            }
        }
    }

    /**
     * Resolves a content URI to a path by querying the media store's DATA column and reading its
     * first row. A null uri returns null without a query. cursor.use closes the cursor once the
     * path is read.
     */
    private fun fileWithUri(uri: Uri?): File? {
        return uri?.let {
            val columns = arrayOf(android.provider.MediaStore.Images.Media.DATA)
            val cursor = contentResolver.query(uri, columns, null, null, null)
            val path = cursor.use {
                cursor.moveToFirst()
                cursor.getString(cursor.getColumnIndex(columns[0]))
            }
            return File(path)
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // Only the picker's result is handled here. A null data intent leaves any earlier image
        // and its preview in place.
        if (requestCode == REQUEST_CODE) {
            // 拿到文件uri
            if (data != null) {
                imageUri = data.data
                findViewById<ImageView>(R.id.previewImage).setImageURI(imageUri)
                findViewById<ImageView>(R.id.removeImage).visibility = View.VISIBLE
            }
        }
        super.onActivityResult(requestCode, resultCode, data)
    }

}
