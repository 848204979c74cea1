/*
 * Holds one process-wide API instance built lazily: the first read of api builds retrofit, which
 * in turn builds the OkHttp client with TokenInterceptor ahead of logging, plus Gson and RxJava2
 * adapters.
 */
package com.brilelia.sspaiandroid.services.network

import com.brilelia.sspaiandroid.services.network.interceptors.TokenInterceptor

import okhttp3.OkHttpClient
import okhttp3.logging.HttpLoggingInterceptor

import retrofit2.Retrofit
import retrofit2.adapter.rxjava2.RxJava2CallAdapterFactory
import retrofit2.converter.gson.GsonConverterFactory

object HttpClient {
    /**
     * Read once from the api.base.url system property, with a built-in fallback; Retrofit rejects
     * a base URL without a trailing slash.
     */
    val baseUrl: String = System.getProperty("api.base.url", "https://api.example/api/v1/")

    private val okHttpClient:OkHttpClient by lazy {
        val logging = HttpLoggingInterceptor()
        // At level NONE the logging interceptor writes nothing.
        logging.level = HttpLoggingInterceptor.Level.NONE

        OkHttpClient.Builder().addInterceptor(TokenInterceptor())
            .addInterceptor(logging)
            .build()
    }
    private val retrofit: Retrofit by lazy {
        Retrofit.Builder()
            .client(okHttpClient)
            .baseUrl(baseUrl)
            .addCallAdapterFactory(RxJava2CallAdapterFactory.create())
            .addConverterFactory(GsonConverterFactory.create())
            .build()
    }

    val api: API by lazy { retrofit.create(API::class.java) }
}
