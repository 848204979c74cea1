/*
 * Holds the views of one pay-column card for IndexPayColumnAdapter. Each view is looked up by id
 * on first access and then kept, so findViewById runs at most once per view per holder.
 */
package com.brilelia.sspaiandroid.adapters

import android.support.v7.widget.RecyclerView
import android.view.View
import android.widget.ImageView
import android.widget.TextView

import com.facebook.drawee.view.SimpleDraweeView
import com.brilelia.sspaiandroid.R

class IndexPayColumnViewHolder(itemView: View):RecyclerView.ViewHolder(itemView){

    /**
     * Fresco SimpleDraweeView loads the image from the URI the adapter passes to setImageURI.
     */
    val imageViewAvatar by lazy { itemView.findViewById<SimpleDraweeView>(R.id.imageViewAvatar) }
    val imageViewCover by lazy { itemView.findViewById<SimpleDraweeView>(R.id.imageViewCover) }
    val imageViewTip by lazy { itemView.findViewById<ImageView>(R.id.imageViewTip) }
    val textViewTitle by lazy { itemView.findViewById<TextView>(R.id.textViewTitle) }
    val textViewContent by lazy { itemView.findViewById<TextView>(R.id.textViewContent) }
    val textViewUserName by lazy { itemView.findViewById<TextView>(R.id.textViewUserName) }
    val textViewPrice by lazy { itemView.findViewById<TextView>(R.id.textViewPrice) }

}
