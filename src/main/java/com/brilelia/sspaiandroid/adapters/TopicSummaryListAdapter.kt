/*
 * Shows topics as rows with a title and a banner image, filled from the items that
 * CommonListAdapter supplies through getItem. Tapping a row posts TopicDetailPresentEvent, which
 * carries the whole Topic object, on the default EventBus. The adapter itself never calls
 * productTapCallback.
 */
package com.brilelia.sspaiandroid.adapters

import android.content.Context
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import com.facebook.drawee.view.SimpleDraweeView
import com.brilelia.sspaiandroid.R
import com.brilelia.sspaiandroid.event.TopicDetailPresentEvent
import com.brilelia.sspaiandroid.models.Topic

import org.greenrobot.eventbus.EventBus
import org.jetbrains.anko.onClick

class TopicSummaryListAdapter(context: Context?, topicList: List<Topic>,
                              productTapCallback: ((Topic) -> Unit)?): CommonListAdapter<Topic>(context, topicList, productTapCallback) {

    override fun onCreateItemViewHolder(parent: ViewGroup?, viewType: Int): RecyclerView.ViewHolder {
        // Passing parent with attachToRoot false applies the parent's layout params and leaves
        // attaching the view to RecyclerView.
        val view = LayoutInflater.from(this.mContext).inflate(R.layout.list_item_topic,
                parent, false)
        return TopicItemViewHolder(view)
    }

    override fun onBindItemViewHolder(holder: RecyclerView.ViewHolder?, position: Int) {
        val topic = getItem(position)
        // A holder not made by onCreateItemViewHolder would make this cast throw.
        val topicHolder = holder as TopicItemViewHolder
        topicHolder.textViewTitle.setText(topic.title)
        topicHolder.imageViewTopic.setImageURI(topic.banner)
        // Setting the listener again on each bind keeps recycled rows tied to their current topic.
        topicHolder.itemView.onClick {
            EventBus.getDefault().post(TopicDetailPresentEvent(topic))
        }
    }

    class TopicItemViewHolder(itemView: View): RecyclerView.ViewHolder(itemView) {
        /**
         * The lookup happens once per holder, on first access, and the view is cached for later
         * binds.
         */
        val imageViewTopic: SimpleDraweeView by lazy {
            return@lazy itemView.findViewById<SimpleDraweeView>(R.id.imageViewTopic)
        }

        val textViewTitle: TextView by lazy {
            return@lazy itemView.findViewById<TextView>(R.id.textViewTitle)
        }
    }
}
