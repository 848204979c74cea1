/*
 * Carries a nullable context and an optional article, topic or comment. Each defaults to null, so
 * a caller may pass just one by name.
 */
package com.brilelia.sspaiandroid.event

import android.content.Context
import com.brilelia.sspaiandroid.models.Article
import com.brilelia.sspaiandroid.models.Comment
import com.brilelia.sspaiandroid.models.Topic

class ComplainEvent(val context: Context?,
                    val article: Article? = null,
                    val topic: Topic? = null,
                    val comment: Comment? = null)
