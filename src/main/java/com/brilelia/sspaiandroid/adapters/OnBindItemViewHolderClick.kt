/*
 * A click callback that posts the article it was built with to the default EventBus as an
 * ArticlePresentEvent.
 */
package com.brilelia.sspaiandroid.adapters

import android.view.View
import com.brilelia.sspaiandroid.event.ArticlePresentEvent
import com.brilelia.sspaiandroid.models.Article
import kotlin.jvm.functions.Function1
import org.greenrobot.eventbus.EventBus

internal class OnBindItemViewHolderClick(private val article: Article) : Function1<View?, Unit> {
    /**
     * The clicked view is ignored and may be null; only the captured article decides what event is
     * posted.
     */
    override fun invoke(clickedView: View?) {
        EventBus.getDefault().post(ArticlePresentEvent(article))
    }
}
