/*
 * Carries only a series id; FullArticle holds it as its nullable series.
 */
package com.brilelia.sspaiandroid.services.network.apiresponse

data class EmbeddedSeries(
		val id: Int
)
