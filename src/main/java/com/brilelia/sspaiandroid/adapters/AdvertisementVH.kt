/*
 * Shows a row of advertisements as a swipeable banner. bind hands the box's list to a pager
 * adapter, which inflates one image page per advertisement. A tap on a page routes that
 * advertisement, with the hosting activity, to the URL parser.
 */
package com.brilelia.sspaiandroid.adapters

import android.support.v4.view.PagerAdapter
import android.support.v7.widget.RecyclerView
import android.view.View
import android.view.ViewGroup

import butterknife.bindView

import com.facebook.drawee.view.SimpleDraweeView
import com.brilelia.sspaiandroid.R
import com.brilelia.sspaiandroid.activities.BaseActivity
import com.brilelia.sspaiandroid.manager.URLParseManager
import com.brilelia.sspaiandroid.models.Advertisement
import com.brilelia.sspaiandroid.ui.widgets.BannerViewPager
import com.brilelia.sspaiandroid.utils.inflate

class AdvertisementVH(itemView: View):RecyclerView.ViewHolder(itemView){
    private val bannerView: BannerViewPager by bindView(R.id.banner)
    fun bind(box:AdvertisementBox){
        // Each bind builds a fresh adapter over the box's list rather than updating an existing
        // one.
        bannerView.setAdapter(BannerItemAdapter(box.data))
    }
    class BannerItemAdapter(val data:List<Advertisement>):PagerAdapter(){
        override fun instantiateItem(container: ViewGroup, position: Int): Any {
            val item = data[position]
            val view = container.inflate(R.layout.list_item_index_advertisement, false)
            view.findViewById<SimpleDraweeView>(R.id.draweeViewAdvertisement).setImageURI(item.image)
            view.setOnClickListener {
                // Precondition: the pager's context must be a BaseActivity, or this cast fails
                // when a page is tapped.
                URLParseManager.sharedInstance.parseAdvertisement(item, container.context as BaseActivity)
            }
            container.addView(view)
            // The inflated view itself is the page key. That is why isViewFromObject compares the
            // view with the object and destroyItem removes it from the container.
            return view
        }

        override fun isViewFromObject(view: View, `object`: Any): Boolean {
            return view == `object`
        }

        override fun getCount(): Int {
            return data.size
        }

        override fun destroyItem(container: ViewGroup, position: Int, `object`: Any) {
            if (`object` is View) {
                container.removeView(`object`)
            }

        }

    }
}
