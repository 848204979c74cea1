/*
 * Data event that holds a sort value as a string and compares by value.
 */
package com.brilelia.sspaiandroid.event

data class ChangeSortTypeEvent(val sort: String)
