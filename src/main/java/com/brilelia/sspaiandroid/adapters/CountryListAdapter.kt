/*
 * Shows CountryModel items as list rows: onCreateItemViewHolder inflates list_item_country into a
 * CountryItemViewHolder, and onBindItemViewHolder writes name_zh and the code with a plus sign in
 * front, then ties the row tap to the callback.
 */
package com.brilelia.sspaiandroid.adapters

import android.content.Context
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import com.brilelia.sspaiandroid.R
import com.brilelia.sspaiandroid.models.CountryModel

import org.jetbrains.anko.onClick

class CountryListAdapter(context: Context, countries: List<CountryModel>, countryTapCallback: ((CountryModel) -> Unit)?) : CommonListAdapter<CountryModel>(context, countries, countryTapCallback) {
    override fun onCreateItemViewHolder(parent: ViewGroup?, viewType: Int): RecyclerView.ViewHolder {
        val v = LayoutInflater.from(mContext).inflate(R.layout.list_item_country, parent, false)
        return CountryItemViewHolder(v)
    }

    override fun onBindItemViewHolder(holder: RecyclerView.ViewHolder?, position: Int) {
        val country = getItem(position)
        // The cast works only for holders built by onCreateItemViewHolder; any other type, or
        // null, throws.
        val countryHolder = holder as CountryItemViewHolder
        countryHolder.textViewTitle.text = country.name_zh
        // For a code of 44, the second line reads "+44".
        countryHolder.textViewContent.text = "+" + country.code
        // The listener is set on every bind, so a recycled row reports the country it shows now; a
        // tap does nothing when the callback is null.
        countryHolder.itemView.onClick {
            productTapCallback?.invoke(country)
        }
    }

    class CountryItemViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val textViewContent: TextView by lazy { itemView.findViewById<TextView>(R.id.mContentTextView) }
        val textViewTitle: TextView by lazy { itemView.findViewById<TextView>(R.id.mTitleTextView) }
    }

}
