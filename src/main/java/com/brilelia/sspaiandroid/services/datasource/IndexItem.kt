/*
 * Holds one index entry, tagged only by its kind.
 */
package com.brilelia.sspaiandroid.services.datasource

data class IndexItem(
        val type: IndexItemType
)
