/*
 * Carries a nullable context and an optional article or topic, both null by default.
 */
package com.brilelia.sspaiandroid.event

import android.content.Context
import com.brilelia.sspaiandroid.models.Article
import com.brilelia.sspaiandroid.models.Topic

class MarkEvent(val context: Context?, val article: Article? = null, val topic: Topic? = null)
