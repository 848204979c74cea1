/*
 * Shows one comment, either a top-level comment or a reply, in a one-row list, with a button that
 * opens the comment's article. startInstance packs the article id, comment id and comment type
 * into the intent, and the lazy properties read them back on first use. onCreate uses the type to
 * choose which fetch to run, and the fetched comment replaces the adapter's contents.
 */
package com.brilelia.sspaiandroid.activities

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import butterknife.bindView

import com.brilelia.sspaiandroid.R
import com.brilelia.sspaiandroid.adapters.CommentInternal
import com.brilelia.sspaiandroid.adapters.toInternal
import com.brilelia.sspaiandroid.adapters.CommentVH
import com.brilelia.sspaiandroid.models.CommentType
import com.brilelia.sspaiandroid.services.UsageEvent
import com.brilelia.sspaiandroid.services.network.HttpClient
import com.brilelia.sspaiandroid.utils.inflate
import com.brilelia.sspaiandroid.utils.subscribeSafely

import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers

class CommentDetailActivity : BaseActivity() {

    private val actionBack: ImageView by bindView(R.id.action_back)
    private val actionArticle: TextView by bindView(R.id.action_article)
    private val recyclerView: RecyclerView by bindView(R.id.recycler_view)

    /**
     * A missing extra yields 0, and that 0 is still sent to the article request and to the
     * adapter.
     */
    internal val articleId by lazy { intent.getIntExtra("article_id", 0) }
    private val commentId by lazy { intent.getIntExtra("comment_id", 0) }
    /**
     * Without the extra, the type defaults to the main-comment value, so onCreate takes the
     * fetchComment path.
     */
    private val commentType by lazy { intent.getIntExtra("comment_type", CommentType.COMMENT_MAIN.state) }
    /**
     * Lazy, so articleId is read from the intent only when initViews first touches the adapter,
     * which is after the activity has its intent.
     */
    private val adapter by lazy { SingleItemAdapter(articleId) }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_comment_detail)
        initViews()
        // Any type value other than the main-comment one, not just replies, goes to the reply
        // endpoint.
        if (commentType == CommentType.COMMENT_MAIN.state) fetchComment()
        else fetchChildComment()
        /**
         * 埋点
         */
        UsageEvent("/notice/comment", "/notice/comment").submit()
    }

    private fun initViews() {
        actionBack.setOnClickListener { finish() }
        // Each tap starts a new article request, and the article screen opens only when that
        // request succeeds.
        actionArticle.setOnClickListener {
            subscribeSafely(
                HttpClient.api.fetchIndexArticleDetail(articleId)
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
            ) { ArticleDetailActivity.startTargetActivity(this, it) }
        }
        recyclerView.layoutManager = LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false)
        recyclerView.adapter = adapter
    }

    private fun fetchComment() {
        subscribeSafely(
            HttpClient.api.fetchCommentDetail(commentId)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
        ) { adapter.setData(listOf(it.toInternal())) }
    }

    private fun fetchChildComment() {
        subscribeSafely(
            HttpClient.api.fetchReplyCommentDetail(commentId)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
        ) { adapter.setData(listOf(it.toInternal())) }
    }

    class SingleItemAdapter(private val articleId: Int) : RecyclerView.Adapter<CommentVH>() {
        private val comments = mutableListOf<CommentInternal>()

        /**
         * Clears before adding, so each fetch replaces the list rather than appending; an empty
         * list leaves zero rows.
         */
        fun setData(data: List<CommentInternal>) {
            comments.clear()
            comments.addAll(data)
            notifyDataSetChanged()
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): CommentVH {
            return CommentVH(parent.inflate(R.layout.list_item_comment))
        }

        override fun getItemCount(): Int {
            return comments.size
        }

        override fun onBindViewHolder(holder: CommentVH, position: Int) {
            // Every row gets the same articleId passed into the adapter's constructor.
            holder.bind(position, comments[position], articleId, 0, false)
        }
    }

    companion object {
        /**
         * The three keys written here must match the ones read by the lazy properties, or those
         * properties fall back to their defaults.
         */
        fun startInstance(context: Context, articleId: Int, commentId: Int, commentType: CommentType) {
            val intent = Intent(context, CommentDetailActivity::class.java)
            intent.putExtra("article_id", articleId)
            intent.putExtra("comment_id", commentId)
            intent.putExtra("comment_type", commentType.state)
            context.startActivity(intent)
        }
    }
}
