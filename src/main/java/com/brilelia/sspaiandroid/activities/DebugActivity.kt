/*
 * Shows a debug screen whose BannerViewPager is filled by DebugPagerAdapter with four identical
 * advertisement pages. onCreate sets the layout first and only then attaches the adapter, because
 * the banner view is looked up from that layout.
 */
package com.brilelia.sspaiandroid.activities

import android.os.Bundle
import android.support.v4.view.PagerAdapter
import android.support.v7.app.AppCompatActivity
import android.util.Log
import android.view.View
import android.view.ViewGroup
import butterknife.bindView
import com.facebook.drawee.view.SimpleDraweeView
import com.brilelia.sspaiandroid.R
import com.brilelia.sspaiandroid.ui.widgets.BannerViewPager
import com.brilelia.sspaiandroid.utils.inflate

class DebugActivity : AppCompatActivity() {

    /**
     * Resolved lazily on first access, so it must not be read before setContentView has run.
     */
    private val banner: BannerViewPager by bindView(R.id.banner_view_pager)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_debug)
        initViews()
    }

    private fun initViews() {
        banner.setAdapter(DebugPagerAdapter())
    }

    class DebugPagerAdapter: PagerAdapter() {
        override fun getCount(): Int {
            // Fixed page count, so positions 0 to 3 all get the same page.
            return 4
        }

        override fun isViewFromObject(view: View, obj: Any): Boolean {
            // Each page is keyed by its own view, because instantiateItem returns the inflated
            // view as the key.
            return view == obj
        }

        override fun instantiateItem(container: ViewGroup, position: Int): Any {
            val view = container.inflate(R.layout.list_item_index_advertisement, false)
            view.findViewById<SimpleDraweeView>(R.id.advertisement_image_view).setImageURI("https://images.example/car.jpeg")
            view.setOnClickListener {
                Log.i("TAG", "debug")
            }
            // The view was inflated without being attached, so it is added here before the pager
            // uses it.
            container.addView(view)
            return view
        }

        override fun destroyItem(container: ViewGroup, position: Int, obj: Any) {
            val view = obj as? View
            view?.let {
                container.removeView(view)
            }
        }
    }
}
