/*
 * Shows an article's comments in a list, loading the first page on every resume and further pages
 * when the adapter calls back. The launch extras choose which endpoint is used: paid articles use
 * the series endpoints, and others use the newest or hot endpoint depending on sortType. offset
 * and lastChosenAt hold the paging position; initialLoad resets them from the first page and
 * loadMore moves them forward. Each response is flattened so that every comment is followed by its
 * replies before it goes to the adapter.
 */
package com.brilelia.sspaiandroid.activities

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import butterknife.bindView

import com.facebook.drawee.view.SimpleDraweeView
import com.brilelia.sspaiandroid.R
import com.brilelia.sspaiandroid.adapters.CommentInternal
import com.brilelia.sspaiandroid.adapters.CommentListAdapter
import com.brilelia.sspaiandroid.adapters.toInternal
import com.brilelia.sspaiandroid.services.SPManager
import com.brilelia.sspaiandroid.services.UsageEvent
import com.brilelia.sspaiandroid.services.network.HttpClient
import com.brilelia.sspaiandroid.services.network.apiresponse.ApiComment
import com.brilelia.sspaiandroid.services.network.apiresponse.DEFAULT_AVATAR
import com.brilelia.sspaiandroid.utils.subscribeSafely

import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers

import org.jetbrains.anko.onClick

class CommentActivity : BaseActivity() {

    companion object {

        /**
         * The extra keys must match the ones read by the lazy properties below. The defaults give
         * a non-paid article with seriesId 0 and images turned off for new comments.
         */
        fun startInstance(context: Context, articleId: Int, isPay: Boolean = false, seriesId: Int = 0, commentFileOn: Boolean = false) {
            val intent = Intent(context, CommentActivity::class.java)
            intent.putExtra("article_id", articleId)
            intent.putExtra("extra_is_pay", isPay)
            intent.putExtra("series_id", seriesId)
            intent.putExtra("comment_file_on", commentFileOn)
            context.startActivity(intent)
        }
    }

    /**
     * Each value is read once from the launch intent on first use; a missing extra gives 0 or
     * false.
     */
    val articleId by lazy { intent.getIntExtra("article_id", 0) }
    val isPay by lazy { intent.getBooleanExtra("extra_is_pay", false) }
    val seriesId by lazy { intent.getIntExtra("series_id", 0) }
    val commentFileOn by lazy { intent.getBooleanExtra("comment_file_on", false) }
    private val btnBack by bindView<ImageView>(R.id.btn_back)
    private val recyclerView by bindView<RecyclerView>(R.id.recycler_view)
    private val createComment by bindView<LinearLayout>(R.id.toolbarBottom)

    private val sortTypeLayout by bindView<LinearLayout>(R.id.sort_type)
    private val sortByTime by bindView<TextView>(R.id.sort_by_time)
    private val sortByPopular by bindView<TextView>(R.id.sort_by_popular)

    /**
     * chosen_at of the last top-level comment received, sent only to the paid series endpoint; it
     * becomes 0 when a page has no comments.
     */
    var lastChosenAt: Int = 0
    /**
     * Counts top-level comments received so far, not replies; e.g. a first page of 20 and a next
     * page of 15 give 35.
     */
    var offset: Int = 0

    //1 最热, 0 最新
    private var sortType = 1

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_comment)
        initViews()
        UsageEvent("/post/id/comment", "/post/$articleId/comment").submit()
    }

    /**
     * The adapter gets loadMore as its callback, so the adapter decides when the next page is
     * fetched.
     */
    val adapter by lazy { CommentListAdapter(articleId, isPay, seriesId, commentFileOn, { loadMore() }) }

    override fun onResume() {
        super.onResume()
        // The first page is reloaded on every resume, so coming back from PostCommentActivity
        // shows the refreshed list.
        initialLoad()
    }

    private fun initViews() {
        // Paid comment lists always use the series endpoint, so the sort choice would have no
        // effect and is hidden.
        if (isPay) {
            sortTypeLayout.visibility = View.GONE
        }

        btnBack.onClick {
            finish()
        }

        sortByTime.setOnClickListener {
            // The guard skips the reload when the active sort is tapped again; the two text colors
            // are then swapped to mark the choice.
            if (sortType != 0) {
                sortType = 0
                initialLoad()
                sortByPopular.setTextColor(resources.getColor(R.color.comment_popular))
                sortByTime.setTextColor(resources.getColor(R.color.comment_time))
            }
        }

        sortByPopular.setOnClickListener {
            if (sortType != 1) {
                sortType = 1
                initialLoad()
                sortByPopular.setTextColor(resources.getColor(R.color.comment_time))
                sortByTime.setTextColor(resources.getColor(R.color.comment_popular))
            }
        }


        createComment.setOnClickListener {

            PostCommentActivity.startInstance(this, articleId, canSendImage = commentFileOn, seriesId = seriesId)
        }

        if (SPManager.isLogin()) {
            findViewById<SimpleDraweeView>(R.id.imageViewAvatar).setImageURI(SPManager.getCurrentUser().displayAvatar)
        } else {
            findViewById<SimpleDraweeView>(R.id.imageViewAvatar).setImageURI(DEFAULT_AVATAR)
        }

        recyclerView.layoutManager = LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false)


        recyclerView.adapter = adapter
    }

    /**
     * Endpoint choice: if isPay, the series endpoint is used whatever sortType is; otherwise 0
     * fetches the newest comments and 1 fetches the hot comments.
     */
    private fun initialLoad() {
        val observable =
                if (this.isPay) HttpClient.api.fetchSeriesNewComment(this.seriesId, this.articleId)
                else if (this.sortType == 0) HttpClient.api.fetchNewComemnts(this.articleId)
                else HttpClient.api.fetchHotComments(this.articleId)
        observable
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribeSafely {
                    it.verify {
                        // the list is replaced, so paging restarts after this page
                        offset = it.data.size
                        lastChosenAt = it.data.lastOrNull()?.chosen_at ?: 0

                        adapter.submitList(mapToInternal(it.data), true)
                    }
                }
    }

    fun loadMore() {
        // The paid path sends both the chosen_at cursor and the offset, while the other paths send
        // only the offset.
        val observable = if (isPay) HttpClient.api.fetchSeriesComment(seriesId, articleId, lastChosenAt, offset)
        else
            if (sortType == 0)
                HttpClient.api.fetchComemnts(articleId, offset = offset)
            else
                HttpClient.api.fetchHotComments(articleId, offset = offset)

        observable
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribeSafely {
                    it.verify {
                        // An empty page tells the adapter to stop paging and leaves offset and
                        // lastChosenAt unchanged.
                        if (it.data.isEmpty()) {
                            adapter.noMoreData()
                        } else {
                            offset += it.data.size
                            lastChosenAt = it.data.lastOrNull()?.chosen_at ?: 0
                            // Unlike initialLoad, this call leaves out the true flag.
                            adapter.submitList(mapToInternal(it.data))
                        }
                    }
                }
    }

    // Flattens each comment followed by its replies
    fun mapToInternal(data: List<ApiComment>): List<CommentInternal> {
        // Each comment's replies are converted with the parent passed in and placed right after
        // it; e.g. A with replies r1 and r2, then B with none, gives [A, r1, r2, B]. A null reply
        // list counts as empty.
        return data.fold(mutableListOf()) { acc: MutableList<CommentInternal>, comment: ApiComment ->
            val internal = mutableListOf<CommentInternal>()
            internal.add(comment.toInternal())
            internal.addAll(
                    comment.reply?.map { it.toInternal(comment) } ?: emptyList()
            )
            acc.addAll(internal)
            acc
        }.toList()
    }
}
