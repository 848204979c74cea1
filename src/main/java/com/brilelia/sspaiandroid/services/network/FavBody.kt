/*
 * from_id defaults to null, so callers may pass only target_id.
 */
package com.brilelia.sspaiandroid.services.network

data class FavBody(val from_id: Int? = null, val target_id: Int)
