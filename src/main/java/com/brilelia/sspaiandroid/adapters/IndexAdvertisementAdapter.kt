/*
 * Binds advertisements to rows, each inflated from list_item_index_advertisement into an
 * IndexAdvertisementViewHolder. The row's cover image loads from the ad's image field. A tap
 * passes the ad to URLParseManager's shared instance for handling. The item count follows the
 * advertisements list, which is a var and can be replaced, but RecyclerView only redraws after it
 * is notified.
 */
package com.brilelia.sspaiandroid.adapters

import android.content.Context
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.ViewGroup

import com.brilelia.sspaiandroid.R
import com.brilelia.sspaiandroid.activities.BaseActivity
import com.brilelia.sspaiandroid.manager.URLParseManager
import com.brilelia.sspaiandroid.models.Advertisement

import org.jetbrains.anko.onClick

class IndexAdvertisementAdapter(
        val mContext: Context?, var advertisements: List<Advertisement>

): RecyclerView.Adapter<IndexAdvertisementViewHolder>() {


    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): IndexAdvertisementViewHolder {

        val v = LayoutInflater.from(mContext).inflate(R.layout.list_item_index_advertisement, parent, false)
        return IndexAdvertisementViewHolder(v)

    }

    override fun onBindViewHolder(holder: IndexAdvertisementViewHolder, position: Int) {

        val advertisement = advertisements[position]


        holder.imageViewCover.setImageURI(advertisement.image)

        holder.imageViewCover.onClick {
            // The cast runs at tap time, not at bind time, so a null or non-BaseActivity context
            // fails only when the user taps an image.
            URLParseManager.sharedInstance.parseAdvertisement(advertisement, mContext as BaseActivity)
        }


    }


    override fun getItemCount(): Int {

        return advertisements.size
    }



}
