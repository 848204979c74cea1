/*
 * Shows one topic and a paged list of its articles, with favorite and share buttons in the title
 * bar. The topic arrives as a JSON string extra and is decoded in onCreate. It is then handed to
 * the adapter as header and id source, and refreshed from the server; the refreshed copy replaces
 * both the field and the adapter's topic. The favorite button flips state through toggleFavorite,
 * which swaps the icon only after the server call succeeds.
 */
package com.brilelia.sspaiandroid.activities

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.View
import com.malinskiy.superrecyclerview.SuperRecyclerView
import com.brilelia.sspaiandroid.R
import com.brilelia.sspaiandroid.adapters.TopicArticleListAdapter
import com.brilelia.sspaiandroid.event.ShareEvent
import com.brilelia.sspaiandroid.manager.CommonListBaseManager
import com.brilelia.sspaiandroid.manager.ShareKit
import com.brilelia.sspaiandroid.models.Article
import com.brilelia.sspaiandroid.models.Topic
import com.brilelia.sspaiandroid.models.toJSONString
import com.brilelia.sspaiandroid.models.toTopic
import com.brilelia.sspaiandroid.services.UsageEvent
import com.brilelia.sspaiandroid.services.network.FavBody
import com.brilelia.sspaiandroid.services.network.HttpClient
import com.brilelia.sspaiandroid.utils.loginUserId
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers
import org.jetbrains.anko.find
import org.jetbrains.anko.imageResource
import org.jetbrains.anko.onClick

class TopicDetailActivity:BaseActivity(){

    /**
     * Null until onCreate decodes the extra. It is later replaced by the server fetch and by each
     * successful favorite toggle, so click handlers read whatever copy is current at click time.
     */
    var topic: Topic? = null
    /**
     * A single list shared by the adapter, which renders it, and the list manager, which fills it
     * page by page.
     */
    val articles = mutableListOf<Article>()
    val adapter:TopicArticleListAdapter by lazy {
        TopicArticleListAdapter(this, articles){

        }
    }

    companion object{
        /**
         * Serializes the topic to JSON under the "topic" key, the same key onCreate decodes.
         */
        fun startTargetActivity(srcActivity: Context, topic: Topic){
            val intent =  Intent(srcActivity, TopicDetailActivity::class.java)
            intent.putExtra("topic", topic.toJSONString())
            srcActivity.startActivity(intent)
        }
    }
    /**
     * Built lazily on first access. Both the first request and the paging lambda take the topic id
     * from adapter.topic, falling back to 0, so adapter.topic must be set before anything touches
     * this property.
     */
    val listManager:CommonListBaseManager<Article> by lazy {
        CommonListBaseManager<Article>(articles, this, find<SuperRecyclerView>(R.id.topicDetailRecyclerView), adapter, HttpClient.api.fetchArticlesInTopic(
                loginUserId().toInt(), topic_id = adapter.topic?.id?:0),
                { offset, limit ->
                    HttpClient.api.fetchArticlesInTopic(loginUserId().toInt(), offset, limit, topic_id = adapter.topic?.id?:0)
                })
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_topic_detail)
        topic = intent.extras.getString("topic").toTopic()
        // The path embeds the topic id, or the text null if decoding produced no topic.
        UsageEvent("/topic/id", "/topic/${topic?.id}").submit()
        textViewTitle.text = "专题"
        leftButton.visibility = View.VISIBLE
        imageViewFav.visibility = View.VISIBLE
        imageViewShare.visibility = View.VISIBLE
        // Set before listManager is first used below, since its lazy initializer reads the id from
        // adapter.topic.
        adapter.topic = topic
        adapter.header = mutableMapOf("header" to topic!!)
        listManager.onCommonListInit()
        // Runs the request on the IO scheduler and applies the result on the main thread. A
        // failure leaves the decoded topic and default icon in place.
        HttpClient.api.fetchTopicDetail(loginUserId().toInt(), topic!!.id)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({ topicFetchResult ->
                    topic = topicFetchResult.data
                    adapter.topic = topicFetchResult.data
                    // The icon follows the server's flag, e.g. favorited true shows collected.
                    imageViewFav.imageResource = if (topicFetchResult.data.favorited)
                        R.drawable.collected
                    else
                        R.drawable.collect
                    // Rebinds the list so the header reflects the fetched topic.
                    adapter.notifyDataSetChanged()
                }, { e ->
                })
        imageViewFav.onClick {
            topic?.let { currentTopic ->
                toggleFavorite(currentTopic)
            }
        }

        imageViewShare.onClick {
            ShareKit.presentShareEvent(ShareEvent(this, topic = topic))
        }
        leftButton.onClick {
            finish()
        }
        // Runs after onCommonListInit, removing the list manager's item decoration from this
        // recycler view.
        find<SuperRecyclerView>(R.id.topicDetailRecyclerView).removeItemDecoration(listManager.itemDecoration)
    }

    /**
     * Sends a delete when the topic is currently favorited and an add otherwise. On success it
     * stores a copy with the flag flipped; on failure both the field and the icon stay unchanged.
     */
    private fun toggleFavorite(topic: Topic) {
        (if(topic.favorited)
            HttpClient.api.topicFavDelete(FavBody(target_id = topic.id))
        else
            HttpClient.api.topicFav(FavBody(target_id = topic.id))
        )
        .subscribeOn(Schedulers.io())
        .observeOn(AndroidSchedulers.mainThread())
        .subscribe({ resp ->
            this.topic = topic.copy(favorited = !topic.favorited)
            // The icon is chosen from the pre-toggle flag, e.g. favorited true is stored as false
            // and shows collect.
            imageViewFav.imageResource =
                if(topic.favorited)
                    R.drawable.collect
                else
                    R.drawable.collected
        }, { e ->
        })
    }

}
