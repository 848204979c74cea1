package com.brilelia.sspaiandroid.adapters

import android.support.v7.widget.RecyclerView
import android.view.View
import android.widget.ImageView
import android.widget.TextView

import com.facebook.drawee.view.SimpleDraweeView
import com.brilelia.sspaiandroid.R

/**
 * Views are looked up on first access and cached for the holder's lifetime.
 */
class IndexPayColumnViewHolder(itemView: View):RecyclerView.ViewHolder(itemView){

    /**
     * Throws if the layout lacks this id or it has another type.
     */
    val imageViewAvatar by lazy { itemView.findViewById(R.id.imageViewAvatar) as SimpleDraweeView }
    val imageViewCover by lazy { itemView.findViewById(R.id.imageViewCover) as SimpleDraweeView }
    val imageViewTip by lazy { itemView.findViewById(R.id.imageViewTip) as ImageView }
    val textViewTitle by lazy { itemView.findViewById(R.id.textViewTitle) as TextView }
    val textViewContent by lazy { itemView.findViewById(R.id.textViewContent) as TextView }
    val textViewUserName by lazy { itemView.findViewById(R.id.textViewUserName) as TextView }
    val textViewPrice by lazy { itemView.findViewById(R.id.textViewPrice) as TextView }

}
