/*
 * Converts the app's model types to and from JSON text, with one writer and one reader per type.
 * Writers take the model as receiver and return its JSON string. Readers take a nullable string as
 * receiver and return the parsed model or null. Nothing is cached between calls.
 */
package com.brilelia.sspaiandroid.models

import com.brilelia.sspaiandroid.network.SSPClient

/**
 * Every writer and reader here builds from SSPClient.gsonBuilder, so text from a toJSONString call
 * reads back through the matching to… call with the same settings.
 */
fun Article.toJSONString(): String {
    // Each call runs create() afresh, so the Gson reflects the builder's settings at that moment,
    // and later changes to the builder reach every writer and reader.
    return SSPClient.gsonBuilder.create().toJson(this)
}

fun PayColumn.toJSONString(): String {
    return SSPClient.gsonBuilder.create().toJson(this)
}

fun Topic.toJSONString(): String {
    return SSPClient.gsonBuilder.create().toJson(this)
}

fun User.toJSONString(): String {
    return SSPClient.gsonBuilder.create().toJson(this)
}

fun CountryModel.toJSONString(): String {
    return SSPClient.gsonBuilder.create().toJson(this)
}

fun Comment.toJSONString(): String {
    return SSPClient.gsonBuilder.create().toJson(this)
}

fun Coupon.toJSONString(): String {
    return SSPClient.gsonBuilder.create().toJson(this)
}

/**
 * Gson returns null for null input, hence the nullable result; malformed JSON throws
 * JsonSyntaxException rather than returning null.
 */
fun String?.toArtitle(): Article? {
    return SSPClient.gsonBuilder.create().fromJson(this, Article::class.java)
}

fun String?.toPayColumn(): PayColumn? {
    return SSPClient.gsonBuilder.create().fromJson(this, PayColumn::class.java)
}

fun String?.toTopic(): Topic? {
    return SSPClient.gsonBuilder.create().fromJson(this, Topic::class.java)
}

fun String?.toUser(): User? {
    return SSPClient.gsonBuilder.create().fromJson(this, User::class.java)
}

fun String?.toCountry(): CountryModel? {
    return SSPClient.gsonBuilder.create().fromJson(this, CountryModel::class.java)
}

fun String?.toComment(): Comment? {
    return SSPClient.gsonBuilder.create().fromJson(this, Comment::class.java)
}

fun String?.toCoupon(): Coupon? {
    return SSPClient.gsonBuilder.create().fromJson(this, Coupon::class.java)
}
