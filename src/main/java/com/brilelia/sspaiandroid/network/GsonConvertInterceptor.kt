/*
 * Adds fixed JSON headers and an optional bearer token to each request, then reads the reply body
 * once, parses it as a BaseResponse and returns the response rebuilt with a new body in every
 * branch. When error is 0 the new body is the re-serialized data, or the user object with the
 * top-level token copied in, or the untouched text. Otherwise a toast shows the server's msg.
 * Parsing and re-serializing share the Gson setup from gsonBuilder.
 */
package com.brilelia.sspaiandroid.network

import com.google.gson.FieldNamingPolicy
import com.google.gson.GsonBuilder
import com.google.gson.JsonParseException
import com.brilelia.sspaiandroid.SSPApplication
import com.brilelia.sspaiandroid.adapters.BooleanTypeAdapter
import com.brilelia.sspaiandroid.models.BaseResponse
import com.brilelia.sspaiandroid.utils.runOnUiThread
import okhttp3.Interceptor
import okhttp3.Response
import okhttp3.ResponseBody
import org.jetbrains.anko.toast

/**
 * Unwraps the BaseResponse envelope and hands downstream only its payload. A null authorization sends no
 * Authorization header.
 */
class GsonConvertInterceptor(authorization: String?) : Interceptor {

    private val auth = authorization

    override fun intercept(chain: Interceptor.Chain): Response {

        val origin = chain.request()
        val requestBuilder = origin.newBuilder()
                .addHeader("Accept", "*/*")
                .addHeader("Content-Type", "application/json")
                .method(origin.method(), origin.body())

        if (auth != null) {
            // A non-null but empty token, as sharedClient passes, still sends this header with
            // only the scheme.
            requestBuilder.addHeader("Authorization", "Bearer ${auth}")
        }

        val request = requestBuilder
                .build()
        
        var response = chain.proceed(request)

        val baseRespBuilder = gsonBuilder()
        // string() consumes the one-shot body stream, so each branch below must attach a new body
        // built from this text or from a value parsed from it.
        val respString = response.body()?.string()
        // Malformed JSON throws JsonSyntaxException, a subclass of JsonParseException, so it
        // yields null here and takes the error branch.
        val baseResp = try {
            baseRespBuilder
                    .create()
                    .fromJson(respString, BaseResponse::class.java)
        } catch (e: JsonParseException) {
            null
        }

        // Unwrap the envelope so callers receive only the payload
        if (baseResp != null && baseResp.error == 0) {
            // For the two excluded paths, data is ignored: if user is set and comment is null the
            // user object is returned, otherwise the original text.
            if (baseResp.data != null && !request.url().toString().contains("user/socialnetwork/get")
                    && !request.url().toString().contains("order/series/insert")) {

                val respBodyString = baseRespBuilder.create().toJson(baseResp.data)

                response = response.newBuilder().body(
                        ResponseBody.create(
                                response.body()?.contentType(), respBodyString)).build()
            } else if (baseResp.user != null && baseResp.comment == null) {
                // The token sits beside user in the envelope; copying it in lets the serialized
                // user carry it.
                baseResp.user?.token = baseResp.token

                val respBodyString = baseRespBuilder.create().toJson(baseResp.user)

                response = response.newBuilder().body(
                        ResponseBody.create(
                                response.body()?.contentType(), respBodyString)).build()
            } else {
                response = response.newBuilder().body(
                        ResponseBody.create(
                                response.body()?.contentType(), respString)).build()
            }
        } else {
            runOnUiThread {
                SSPApplication.context?.toast(baseResp?.msg ?: "服务器未知错误")
            }
            response = response.newBuilder().body(
                    ResponseBody.create(
                            response.body()?.contentType(), respString)).build()
        }

        return response
    }
    /**
     * Fields map to snake_case keys, for example avatarId to avatar_id, and Booleans go through
     * BooleanTypeAdapter, matching SSPClient's converter.
     */
    private fun gsonBuilder(): GsonBuilder {
        val gsonBuilder = GsonBuilder()
        gsonBuilder.setFieldNamingPolicy(FieldNamingPolicy.LOWER_CASE_WITH_UNDERSCORES)
        gsonBuilder.registerTypeAdapter(Boolean::class.java, BooleanTypeAdapter())
        return gsonBuilder
    }
}
