/*
 * Holds one process-wide Retrofit instance for the payment server, built once when the companion
 * object initializes. It converts bodies with Gson and sends calls through a shared OkHttp client.
 */
package com.fenletor.gocoffee.network

import java.util.concurrent.TimeUnit

import okhttp3.OkHttpClient

import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

internal class WebService private constructor() {
    private val okHttpClient: OkHttpClient
    private val paymentEXERetrofit: Retrofit

    init {
        // Reads and connects each wait up to 70 seconds before the call fails.
        okHttpClient = OkHttpClient.Builder()
                .readTimeout(70, TimeUnit.SECONDS)
                .connectTimeout(70, TimeUnit.SECONDS)
                .build()

        paymentEXERetrofit = Retrofit.Builder()
                // the payment server's address, settable as the JVM property gocoffee.paymentServer
                .baseUrl(System.getProperty("gocoffee.paymentServer", "http://192.168.43.247:8080/"))
                .addConverterFactory(GsonConverterFactory.create())
                .client(okHttpClient)
                .build()
    }

    companion object {
        /**
         * The private constructor plus this eager instance mean every caller of payments gets the
         * same Retrofit and client.
         */
        private val webService = WebService()

        val payments: Retrofit
            get() = webService.paymentEXERetrofit
    }
}
