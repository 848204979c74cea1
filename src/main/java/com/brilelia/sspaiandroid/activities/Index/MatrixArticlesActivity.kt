/*
 * Shows a screen of "matrix" articles, with a title bar whose left button closes the screen. The
 * articles list is shared by reference with the adapter and the list manager, which fills it from
 * the first-page request and loads further pages through the offset/limit lambda.
 */
package com.brilelia.sspaiandroid.activities.Index

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.View
import com.brilelia.sspaiandroid.R
import com.brilelia.sspaiandroid.activities.BaseActivity
import com.brilelia.sspaiandroid.adapters.TopicArticleListAdapter
import com.brilelia.sspaiandroid.manager.CommonListBaseManager
import com.brilelia.sspaiandroid.models.Article
import com.brilelia.sspaiandroid.services.UsageEvent
import com.brilelia.sspaiandroid.services.network.HttpClient
import com.brilelia.sspaiandroid.utils.loginUserId

class MatrixArticlesActivity : BaseActivity() {
    companion object {

        fun startTargetActivity(srcActivity: Activity) {
            srcActivity.startActivity(Intent(srcActivity, MatrixArticlesActivity::class.java))
        }
    }

    val articles: MutableList<Article> = emptyList<Article>().toMutableList()

    /**
     * Built lazily with a no-op topic callback, so the adapter's topic taps do nothing here.
     */
    val adapter: TopicArticleListAdapter by lazy {
        TopicArticleListAdapter(this, articles, {topic ->})
    }

    /**
     * Lazy, so the recycler view lookup and the initial fetchIndexLatestArticles call are made on
     * first access, not at construction.
     */
    val listManager: CommonListBaseManager<Article> by lazy {
        CommonListBaseManager<Article>(this.articles,
                this,
                this.findViewById(R.id.matrixArticlesRecyclerView),
                this.adapter,
                HttpClient.api.fetchIndexLatestArticles(loginUserId().toInt(),
                        type = "matrix"),
                { offset: Int, limit: Int ->
                    // The offset and limit passed in by the manager are forwarded unchanged, with the
                    // type fixed to "matrix".
                    HttpClient.api.fetchIndexMoreArticles(loginUserId().toInt(),
                            offset, limit, "matrix")
                }
        )
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_matrix_articles)

        this.getTextViewTitle().setVisibility(View.VISIBLE);
        leftButton.setVisibility(View.VISIBLE)
        leftButton.setOnClickListener { finish() }
        getTextViewTitle().setText("Matrix")


        // This must come after setContentView, because it triggers listManager's lazy initializer,
        // which looks up matrixArticlesRecyclerView in the inflated layout.
        listManager.onCommonListInit()
        UsageEvent("/matrix", "/matrix").submit()
    }
}
