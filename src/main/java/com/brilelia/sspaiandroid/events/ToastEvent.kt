/*
 * Holds one piece of toast text as a value with data-class equality.
 */
package com.brilelia.sspaiandroid.events

data class ToastEvent(val content:String)
