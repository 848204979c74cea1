/*
 * Carries two Int identifiers, from_id and target_id, with no defaults, so both must be supplied.
 */
package com.brilelia.sspaiandroid.models

data class FavRequest(
        val from_id: Int,
        val target_id: Int
)
