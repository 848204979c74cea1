package com.brilelia.sspaiandroid.utils

import com.brilelia.sspaiandroid.services.SPManager

@get:JvmName("loginUserIdLambda")
val loginUserId = { SPManager.getCurrentId() }

fun getLoginUserId() = loginUserId

/**
 * Both are lambdas, so each call rereads the stored id; 0 means nobody is logged in.
 */
val isUserLogin = { 0 != loginUserId() }
