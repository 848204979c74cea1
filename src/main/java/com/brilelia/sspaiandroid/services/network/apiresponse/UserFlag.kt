/*
 * Holds one flag entry as immutable fields, each required and non-null, with data-class equality,
 * copy and toString.
 */
package com.brilelia.sspaiandroid.services.network.apiresponse

data class UserFlag(val id: Int,
                    val name: String,
                    val description: String,
                    val icon: String,
                    val url: String,
                    val color: String,
                    val status: Int,
                    val key: String)
