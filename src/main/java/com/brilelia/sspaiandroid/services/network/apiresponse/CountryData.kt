/*
 * Plain data holder for a country record with id, name_zh and code.
 */
package com.brilelia.sspaiandroid.services.network.apiresponse

data class CountryData(
		val id: Int,
		val name_zh: String,
		val code: String
)
