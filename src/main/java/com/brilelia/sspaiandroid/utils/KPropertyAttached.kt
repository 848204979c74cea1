/*
 * Gives every object a map of named values, held by one lazy map shared by all receivers.
 */
package com.brilelia.sspaiandroid.utils

internal val Any.variablesMap: MutableMap<String, Any> by lazy {
    mutableMapOf<String, Any>()
}
