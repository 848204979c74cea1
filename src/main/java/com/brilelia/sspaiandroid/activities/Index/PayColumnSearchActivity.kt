/*
 * Searches the articles of one paid column. startInstance puts the column id and a JSON copy of
 * the column into the intent, and the activity reads both back lazily. On create it logs a usage
 * event. A search runs when the keyboard's search action fires or the list is pulled to refresh.
 * Each successful response installs a new adapter built from the returned articles, and every row
 * is bound together with the column parsed from the intent.
 */
package com.brilelia.sspaiandroid.activities.Index

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.support.v4.widget.SwipeRefreshLayout
import android.support.v7.app.AppCompatActivity
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.view.ViewGroup
import android.view.inputmethod.EditorInfo
import android.widget.EditText
import android.widget.TextView

import butterknife.bindView

import com.google.gson.Gson
import com.brilelia.sspaiandroid.R
import com.brilelia.sspaiandroid.adapters.PurchasedColumnArticleHolder
import com.brilelia.sspaiandroid.models.Article
import com.brilelia.sspaiandroid.models.PayColumn
import com.brilelia.sspaiandroid.services.UsageEvent
import com.brilelia.sspaiandroid.services.network.HttpClient
import com.brilelia.sspaiandroid.utils.inflate
import com.brilelia.sspaiandroid.utils.observeOnMain
import com.brilelia.sspaiandroid.utils.subscribeOnIO

import org.jetbrains.anko.toast

class PayColumnSearchActivity : AppCompatActivity() {
    companion object {
        private const val EXTRA_ID = "extra_id"
        private const val EXTRA_PAY_COLUMN = "extra_pay_column"

        fun startInstance(context: Context, id: Int, payColumn: PayColumn) {
            val intent = Intent(context, PayColumnSearchActivity::class.java)
            intent.putExtra(EXTRA_ID, id)
            // The column travels as a JSON string extra, so payColumn must parse it back with the
            // same PayColumn class.
            intent.putExtra(EXTRA_PAY_COLUMN, Gson().toJson(payColumn))
            context.startActivity(intent)
        }
    }

    private val editText: EditText by bindView(R.id.edit_text)
    private val actionCancel: TextView by bindView(R.id.action_cancel)
    private val refreshLayout: SwipeRefreshLayout by bindView(R.id.refresh_layout)
    private val recyclerView: RecyclerView by bindView(R.id.recycler_view)
    private val serialId: Int by lazy {
        // Defaults to -1 when the extra is missing, and that value then reaches both the usage
        // event and the search request.
        intent.getIntExtra(EXTRA_ID, -1)
    }
    private val payColumn by lazy {
        Gson().fromJson(intent.getStringExtra(EXTRA_PAY_COLUMN), PayColumn::class.java)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_pay_column_search)

        initViews()

        // The first argument is the route pattern and the second the concrete path; for example,
        // id 12 gives "/series/12/search".
        UsageEvent("/series/id/search", "/series/$serialId/search").submit()
    }

    private fun initViews() {
        actionCancel.setOnClickListener {
            finish()
        }

        recyclerView.layoutManager = LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false)
        editText.setOnEditorActionListener { _, actionId, _ ->
            if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                searchResult(editText.text.toString())
            }
            // Returning true consumes every editor action, including ones that are not search.
            true
        }

        refreshLayout.setOnRefreshListener {
            searchResult(editText.text.toString())
        }
    }

    private fun searchResult(keyword: String) {
        // Only an empty string is rejected; a keyword made of spaces is still sent.
        if (keyword.isEmpty()) {
            toast("关键词不能为空")
            return
        }
        HttpClient.api
                .searchSerialArticles(serialId, keyword)
                .subscribeOnIO()
                .observeOnMain()
                .doOnSubscribe {
                    // The spinner shows from subscription until the request succeeds or fails.
                    refreshLayout.isRefreshing = true
                }
                .doOnTerminate {
                    refreshLayout.isRefreshing = false
                }
                .subscribe({
                    it.verify {
                        // Each result set replaces the adapter outright, so earlier results are
                        // dropped rather than appended.
                        recyclerView.adapter = PayColumnSearchAdapter(it.data)
                    }
                }, {
                    // On failure the list keeps whatever it showed before.
                    it.printStackTrace()
                })
    }

    inner class PayColumnSearchAdapter(private val articles: List<Article>) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
            return PurchasedColumnArticleHolder(parent.inflate(R.layout.list_item_pay_column_article, false))
        }

        override fun getItemCount(): Int {
            return articles.size
        }

        override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
            // onCreateViewHolder only creates this holder type, so this check always passes here.
            if (holder is PurchasedColumnArticleHolder) {
                val article = articles[position]
                holder.bind(article, payColumn)
            }
        }
    }
}
