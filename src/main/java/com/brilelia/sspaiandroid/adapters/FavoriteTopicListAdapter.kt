/*
 * Shows a list of favorite topics, each row inflated from list_item_fav with the topic's banner
 * image and title. A tap on a row hands that topic to the optional callback. CommonListAdapter
 * receives the context, list and callback, and this class fills in its two item hooks: one builds
 * a row's view holder, the other binds a topic into it.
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
import com.brilelia.sspaiandroid.models.Topic

import org.jetbrains.anko.onClick

class FavoriteTopicListAdapter(context: Context?, favorites: List<Topic>,
                               productTapCallback: ((Topic) -> Unit)?)
    : CommonListAdapter<Topic>(context, favorites, productTapCallback) {


    override fun onCreateItemViewHolder(parent: ViewGroup?, viewType: Int): RecyclerView.ViewHolder {
        val v = LayoutInflater.from(mContext).inflate(R.layout.list_item_fav, parent, false)
        return FavItemViewHolder(v)
    }

    override fun onBindItemViewHolder(holder: RecyclerView.ViewHolder?, position: Int) {

        // A null holder, or one not built by onCreateItemViewHolder, makes this cast throw.
        val viewHolder=holder as FavItemViewHolder

        val item=getItem(position)

        viewHolder.imageViewCover.setImageURI(item.banner)
        viewHolder.textViewTitle.text=item.title

        // The listener is set again on every bind. A recycled row therefore drops its old listener
        // and reports the topic now bound to it.
        viewHolder.itemView.onClick {
            productTapCallback?.invoke(item)
        }

    }


    //static ViewHolder
    class FavItemViewHolder(itemView : View) : RecyclerView.ViewHolder(itemView) {

        /**
         * lazy runs the view lookup on first access only and keeps the result for the holder's
         * lifetime.
         */
        val imageViewCover : SimpleDraweeView by lazy { itemView.findViewById<SimpleDraweeView>(R.id.imageView_cover) }
        val textViewTitle : TextView by lazy { itemView.findViewById<TextView>(R.id.textView_title) }


    }
}
