package com.brilelia.sspaiandroid.utils

import kotlin.reflect.KProperty

/**
 * Values are kept under property.toString(), so a null receiver reads null and a write to it is
 * dropped.
 */
class PropertyExtensionDelegation<T> {
    operator fun getValue(thisRef: Any?, property: KProperty<*>): T? {
        return thisRef?.let {
            getVariablesMap(it)?.get(property.toString()) as T
        }
    }

    operator fun setValue(thisRef: Any?, property: KProperty<*>, value: T?) {
        // Assigning null removes the entry instead of storing null.
        if (value != null) {
            thisRef?.let {
                getVariablesMap(it)?.put(property.toString(), value as Any)
            }
        } else {
            thisRef?.let {
                getVariablesMap(it)?.remove(property.toString())
            }
        }
    }

}
