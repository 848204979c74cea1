/*
 * Describes a catalog entry; isParent defaults to true, so an entry counts as a parent unless told
 * otherwise.
 */
package com.brilelia.sspaiandroid.models

data class Catalog(
	val isParent: Boolean = true,
	val id: String = "",
	val text:String = ""
)
