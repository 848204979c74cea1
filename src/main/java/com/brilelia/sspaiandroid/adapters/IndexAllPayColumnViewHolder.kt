/*
 * Holds one RecyclerView row and exposes its image and text child views, each found by id on first
 * access and kept for later binds.
 */
package com.brilelia.sspaiandroid.adapters

import android.support.v7.widget.RecyclerView
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import com.facebook.drawee.view.SimpleDraweeView
import com.brilelia.sspaiandroid.R

class IndexAllPayColumnViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
    /**
     * The lookup runs when the property is first read, not when the holder is built, and the cast
     * throws if the inflated layout lacks this id or has another view type there.
     */
    val imageViewAvatar by lazy { itemView.findViewById<View>(R.id.imageViewAvatar) as SimpleDraweeView }
    val imageViewCover by lazy { itemView.findViewById<View>(R.id.imageViewCover) as SimpleDraweeView }
    val imageViewTip:ImageView by lazy { itemView.findViewById<View>(R.id.imageViewTip) as ImageView }
    val textViewTitle by lazy { itemView.findViewById<View>(R.id.textViewTitle) as TextView }
    val textViewContent by lazy { itemView.findViewById<View>(R.id.textViewContent) as TextView }
    val textViewUserName by lazy {  itemView.findViewById<View>(R.id.textViewUserName) as TextView }
    val textViewPrice by lazy { itemView.findViewById<View>(R.id.textViewPrice) as TextView }
}
