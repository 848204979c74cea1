/*
 * Lists the kinds an IndexItem can carry in its type field.
 */
package com.brilelia.sspaiandroid.services.datasource

enum class IndexItemType {
    banner,
    artile,
    payColumn
}
