/*
 * Attaches the stored token as a Bearer Authorization header to each outgoing OkHttp request when
 * that token is non-empty.
 */
package com.brilelia.sspaiandroid.services.network.interceptors

import com.brilelia.sspaiandroid.services.SPManager
import okhttp3.Interceptor
import okhttp3.Response

class TokenInterceptor : Interceptor {
    override fun intercept(chain: Interceptor.Chain): Response {
        val chainRequest = chain.request()
        // The token is read on every call, so a changed token applies to the next request.
        val currentToken = SPManager.getCurrentToken()

        if (currentToken.isNotEmpty()) {
            val request = chainRequest.newBuilder().addHeader("Authorization", "Bearer $currentToken").build()
            return chain.proceed(request)
        }

        return chain.proceed(chainRequest)
    }
}
