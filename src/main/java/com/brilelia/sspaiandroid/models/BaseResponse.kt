/*
 * Models one flat response shape whose fields mostly default to zero, false or null, so a response
 * may fill any subset of them.
 */
package com.brilelia.sspaiandroid.models

/**
 * writeTotal and favoriteTotal are the only fields without defaults, so every construction must
 * supply both.
 */
data class BaseResponse(
		val error    :Int = 0,
		val msg      :String? = null,
		val token    :String? = null,
		val key      :String? = null,
		val id       :String? = null,
		val data     :Any? = null,
		val user     :User? = null,
		val writeTotal :Int,
		val bindFlag : Boolean = false,
		val avatar : String? = null,
		val oauthId : String? = null,
		val favoriteTotal : Int,
		val read : Boolean = false,
		val pay : Boolean = false,
		val comment: String? = null,
		val phone: String? = null,
		val email: String? = null,
		val password: Int? = null,
		val nickname: String? = null
)
