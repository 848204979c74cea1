@file:JvmName("ApiCommentKt")

package com.brilelia.sspaiandroid.services.network.apiresponse

/**
 * Fallback image that displayAvatar returns when a user's avatar string is empty.
 */
val DEFAULT_AVATAR: String = "https://cdn.avatars.example/assets/img/avatar/large.jpg?imageMogr2/quality/95/thumbnail/!120x120r/gravity/Center/crop/120x120"
