/*
 * Holds an advertisement row's cover image view, looked up once when the holder is constructed.
 */
package com.brilelia.sspaiandroid.adapters

import android.support.v7.widget.RecyclerView
import android.view.View

import com.facebook.drawee.view.SimpleDraweeView
import com.brilelia.sspaiandroid.R

class IndexAdvertisementViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {

    val imageViewCover = itemView.findViewById<SimpleDraweeView>(R.id.imageView_cover)


}
