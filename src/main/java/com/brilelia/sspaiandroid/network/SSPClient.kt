/*
 * Builds the Retrofit API service against HttpClient.baseUrl with a Gson converter using
 * snake_case names and BooleanTypeAdapter. The Retrofit and OkHttp builders are held once in the
 * companion and reused, so each createService call mutates them before building a new client and
 * service.
 */
package com.brilelia.sspaiandroid.network

import com.google.gson.FieldNamingPolicy
import com.google.gson.GsonBuilder
import com.brilelia.sspaiandroid.adapters.BooleanTypeAdapter
import com.brilelia.sspaiandroid.services.network.API
import com.brilelia.sspaiandroid.services.network.HttpClient
import okhttp3.OkHttpClient
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

class SSPClient {

    companion object {
        val baseUrlString = HttpClient.baseUrl

        val gsonBuilder = gsonBuilder()

        private val builder = Retrofit.Builder()
                .baseUrl(baseUrlString)
                .addConverterFactory(GsonConverterFactory.create(gsonBuilder.create()))

        /**
         * Public and reassignable; createService builds from whatever this holds, which starts as
         * the same object as builder.
         */
        var exBuilder = builder

        private val httpClient = OkHttpClient.Builder()


        /**
         * Every call swaps the one interceptor on the shared httpClient builder, so each service
         * is built with the latest authorization.
         */
        private fun <S: Any> createService(serviceClass: Class<S>, authorization: String): S {

            // Clearing first keeps exactly one interceptor; without it each call would stack
            // another.
            httpClient.interceptors().clear()
            httpClient.interceptors().add(GsonConvertInterceptor(authorization))

            var builder = exBuilder

            builder.client(httpClient.build())

            return builder.build().create(serviceClass)
        }

        private fun <S : Any> createService(serviceClass: Class<S>): S {
            // Empty, not null, so the interceptor still adds an Authorization header.
            return createService(serviceClass, "")
        }

        private fun gsonBuilder(): GsonBuilder {
            val gsonBuilder = GsonBuilder()
            gsonBuilder.setFieldNamingPolicy(FieldNamingPolicy.LOWER_CASE_WITH_UNDERSCORES)
            gsonBuilder.registerTypeAdapter(Boolean::class.java, BooleanTypeAdapter())
            return gsonBuilder
        }

        /**
         * Builds a new OkHttpClient and service on every call; nothing is cached.
         */
        fun sharedClient(): API {
            return createService(API::class.java)
        }
    }
}
