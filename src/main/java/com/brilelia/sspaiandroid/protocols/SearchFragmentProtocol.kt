/*
 * Declares how a search screen takes a query title and reports its result count.
 */
package com.brilelia.sspaiandroid.protocols

interface SearchFragmentProtocol {
    fun requestSearch(title: String)
    fun resultCount(): Int
}
