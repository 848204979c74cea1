/*
 * Reads the current user ID from SPManager on each call; a non-zero ID means logged in.
 */
package com.brilelia.sspaiandroid.utils

import com.brilelia.sspaiandroid.services.SPManager

val loginUserId = { SPManager.getCurrentId() }

val isUserLogin = { 0 != loginUserId() }
