/*
 * Pairs a string body with an integer receive_id; both are required because neither has a default.
 */
package com.brilelia.sspaiandroid.models

data class ChatRequest(
		val body:String,val receive_id:Int
)
