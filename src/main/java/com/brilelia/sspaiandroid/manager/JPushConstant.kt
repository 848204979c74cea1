/*
 * Intent extra keys carrying the fields of a push payload.
 */
package com.brilelia.sspaiandroid.manager

object JPushConstant {
    const val EXTRA_TOPIC = "topic"
    const val EXTRA_SERIES_ID = "series_id"
    const val EXTRA_ARTICLE = "article"
}
