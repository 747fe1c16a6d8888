/*
 * Declares a Retrofit call that posts an ECR pay request and parses the reply.
 */
package com.fenletor.gocoffee.network

import retrofit2.Call
import retrofit2.http.Body
import retrofit2.http.POST

interface ECRInterface {

    @POST("/api/pay")
    fun pay(@Body request: ECRPayRequest): Call<ECRPayResponse>
}
