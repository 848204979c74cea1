/*
 * Data event holding a tab position, with value-based equality and copy.
 */
package com.brilelia.sspaiandroid.event

data class TabReselectEvent(val position: Int)
