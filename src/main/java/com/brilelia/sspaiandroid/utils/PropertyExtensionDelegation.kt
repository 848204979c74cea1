/*
 * Delegate that keeps a property's value in the receiver's variablesMap under the key
 * property.toString(); a null receiver reads as null, and assigning null removes the entry so
 * later reads return null.
 */
package com.brilelia.sspaiandroid.utils

import kotlin.reflect.KProperty

class PropertyExtensionDelegation<T> {
    operator fun getValue(thisRef: Any?, property: KProperty<*>): T? {
        return thisRef?.let {
            it.variablesMap.get(property.toString()) as T
        }
    }

    operator fun setValue(thisRef: Any?, property: KProperty<*>, value: T?) {
        if (value != null) {
            thisRef?.let {
                it.variablesMap.put(property.toString(), value)
            }
        } else {
            thisRef?.let {
                it.variablesMap.remove(property.toString())
            }
        }
    }

}
