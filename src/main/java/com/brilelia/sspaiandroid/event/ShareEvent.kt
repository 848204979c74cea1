/*
 * Carries a nullable context and an optional article, topic or pay column. Each is null when left
 * out.
 */
package com.brilelia.sspaiandroid.event

import android.content.Context
import com.brilelia.sspaiandroid.models.Article
import com.brilelia.sspaiandroid.models.PayColumn
import com.brilelia.sspaiandroid.models.Topic

class ShareEvent(
    val context: Context?,
    val article: Article? = null,
    val topic: Topic? = null,
    val payColumn: PayColumn? = null
)
