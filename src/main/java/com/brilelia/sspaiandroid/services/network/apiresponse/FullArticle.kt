/*
 * Article flags from the API; series is nullable, so callers must handle its absence.
 */
package com.brilelia.sspaiandroid.services.network.apiresponse

data class FullArticle(
		val id: Int,
		val is_pay: Boolean,
		val is_free: Boolean,
		val allow_comment: Boolean,
		val comment_file_on: Boolean,
		val series: EmbeddedSeries?,
		val probation: Boolean
)
