package com.brilelia.sspaiandroid.models

/**
 * An application found by search, with the platforms it is offered on.
 */
data class App(
    val id: Int,
    val title: String,
    val icon: String,
    val platform: List<Platform>
)
