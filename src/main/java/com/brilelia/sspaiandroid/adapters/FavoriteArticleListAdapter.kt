/*
 * Shows favorite Article items as rows with a cover image and a title, building on
 * CommonListAdapter, which supplies the context, item access and tap callback.
 * onCreateItemViewHolder inflates a row, and onBindItemViewHolder fills it and wires a tap to hand
 * the article back.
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
import com.brilelia.sspaiandroid.models.Article

import org.jetbrains.anko.onClick

class FavoriteArticleListAdapter(context: Context?, favorites: MutableList<Article>, productTapCallback: ((Article)->Unit)?)  :
        CommonListAdapter<Article>(context, favorites, productTapCallback) {

        override fun onCreateItemViewHolder(parent: ViewGroup?, viewType: Int): RecyclerView.ViewHolder {
                val view = LayoutInflater.from(mContext).inflate(R.layout.list_item_fav, parent, false)
                return FavItemViewHolder(view)
        }

        override fun onBindItemViewHolder(holder: RecyclerView.ViewHolder?, position: Int) {
                val favHolder = holder as FavItemViewHolder
                val favorite = getItem(position)

                // SimpleDraweeView treats the banner string as an image URI and loads it through
                // Fresco, so the cover can appear after the row is already shown.
                favHolder.imageViewCover.setImageURI(favorite.banner)
                favHolder.textViewTitle.text = favorite.title

                // The listener is replaced on each bind, so a recycled row passes back the article
                // it currently shows.
                favHolder.itemView.onClick { productTapCallback?.invoke(favorite) }
        }

        class FavItemViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
                /**
                 * Views are looked up lazily on first access and reused for every later bind of
                 * this holder.
                 */
                val imageViewCover :SimpleDraweeView by lazy { itemView.findViewById<SimpleDraweeView>(R.id.imageViewCover) }
                val textViewTitle :TextView by lazy { itemView.findViewById<TextView>(R.id.textViewTitle) }
        }

}
