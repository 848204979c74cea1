/*
 * Request body that wraps a single session id string for an API call.
 */
package com.brilelia.sspaiandroid.services.network

data class SessionIdBody(val session_id: String)
