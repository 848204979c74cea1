/*
 * Holds two on/off preferences as an immutable value; change one through copy().
 */
package com.brilelia.sspaiandroid.models

data class AppSetting(
    val emailMessage: Boolean,
    val messageOn: Boolean
)
