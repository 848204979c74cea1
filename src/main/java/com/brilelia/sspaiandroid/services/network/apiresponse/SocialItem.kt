/*
 * Data holder for a social entry with id, type, nickname and uid.
 */
package com.brilelia.sspaiandroid.services.network.apiresponse

data class SocialItem(
		val id: Int,
		val type: Int,
		val nickname: String,
		val uid: String
)
