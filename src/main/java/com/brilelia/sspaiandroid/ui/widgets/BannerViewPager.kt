/*
 * Shows a looping, auto-advancing banner of 300dp pages, with neighbouring pages peeking in at
 * both sides. setAdapter wraps the caller's adapter so it appears nearly endless, starts on a page
 * that maps to real item 0, and then begins auto-play. Touching the pager pauses auto-play, and
 * lifting or cancelling the touch restarts it.
 */
package com.brilelia.sspaiandroid.ui.widgets

import android.content.Context
import android.support.v4.view.PagerAdapter
import android.support.v4.view.ViewPager
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.view.animation.AccelerateDecelerateInterpolator
import android.widget.FrameLayout

import butterknife.bindView

import com.brilelia.sspaiandroid.R
import com.brilelia.sspaiandroid.utils.dp2px
import com.brilelia.sspaiandroid.utils.screenWidth

class BannerViewPager @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : FrameLayout(context, attrs, defStyleAttr) {

    private val viewPager: ViewPager by bindView(R.id.inner_view_pager)

    private val mAnimationDuration = 300
    private val mPlayInterval = 5000L

    init {
        View.inflate(context, R.layout.banner_viewpager, this)
    }

    override fun onFinishInflate() {
        super.onFinishInflate()
        // This setup runs only through onFinishInflate, which Android calls after the view is
        // inflated from XML.
        initViews()
    }

    /**
     * Each run moves forward one page and posts itself again, so pages advance every 5000 ms until
     * stopAutoPlay is called.
     */
    private val autoPlayTask: Runnable = Runnable {
        viewPager.currentItem = viewPager.currentItem + 1
        startAutoPlay()
    }

    fun startAutoPlay() {
        // Removing any pending task first keeps exactly one task queued, even when this is called
        // repeatedly.
        stopAutoPlay()
        viewPager.postDelayed(autoPlayTask, mPlayInterval)
    }

    fun stopAutoPlay() {
        viewPager.removeCallbacks(autoPlayTask)
    }

    fun setAdapter(adapter: PagerAdapter) {
        val wrapperAdapter = BannerAdapter(adapter)
        viewPager.adapter = wrapperAdapter
        viewPager.currentItem = wrapperAdapter.getStartPosition()
        startAutoPlay()
    }

    private fun initViews() {
        val width = context.screenWidth()
        val pageWidth = dp2px(context, 300)
        // On a 1080px screen at density 3, a 900px page leaves 90px of padding on each side.
        val paddingSide = (width - pageWidth) / 2
        viewPager.setPadding(paddingSide, 0, paddingSide, 0)
        viewPager.setOnTouchListener { v, event ->
            when (event.action) {
                MotionEvent.ACTION_DOWN -> {
                    stopAutoPlay()
                }
                MotionEvent.ACTION_UP,
                MotionEvent.ACTION_CANCEL -> {
                    startAutoPlay()
                }
            }
            // Returning false lets the ViewPager still handle the touch and swipe.
            return@setOnTouchListener false
        }
        viewPager.setPageTransformer(false, ScaleTransformer(viewPager))
        viewPager.pageMargin = dp2px(context, 12)

        try {
            // Swaps the pager's private scroller for one built with a 300 ms duration. If the
            // reflection fails, the trace is printed and the default scroller stays.
            val scrollerField = ViewPager::class.java.getDeclaredField("mScroller")
            scrollerField.isAccessible = true
            val interpolator = AccelerateDecelerateInterpolator()
            val scroller = FixedScroller(this.context, interpolator, mAnimationDuration)
            scrollerField.set(viewPager, scroller)
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * Maps a very large virtual position onto the real items with a modulo. An empty inner adapter
     * makes that modulo throw ArithmeticException.
     */
    class BannerAdapter(private val innerAdapter: PagerAdapter) : PagerAdapter() {
        private val maxCount = 1073741823

        override fun isViewFromObject(view: View, `object`: Any): Boolean {
            return innerAdapter.isViewFromObject(view, `object`)
        }

        override fun getCount(): Int = maxCount

        override fun instantiateItem(container: ViewGroup, position: Int) =
            innerAdapter.instantiateItem(container, getRealPosition(position))

        override fun destroyItem(container: ViewGroup, position: Int, `object`: Any) =
            innerAdapter.destroyItem(container, getRealPosition(position), `object`)

        private fun getRealPosition(position: Int) = position % innerAdapter.count

        /**
         * With 3 real items, 536870911 minus (536870911 % 3 = 1) gives 536870910, which maps to
         * real item 0.
         */
        fun getStartPosition(): Int = maxCount / 2 - maxCount / 2 % innerAdapter.count
    }
}
