/*
 * Declares Retrofit calls to pay by Octopus and to cancel an incomplete payment; internal limits
 * use to this module.
 */
package com.fenletor.gocoffee.network

import okhttp3.ResponseBody
import retrofit2.Call
import retrofit2.http.Body
import retrofit2.http.POST

internal interface OctopusInterface {

    @POST("/api/pay")
    fun pay(@Body request: OctopusPayRequest): Call<OctopusPayResponse>

    /**
     * The default argument lets callers omit the body; ResponseBody leaves the reply unparsed.
     */
    @POST("/api/payCancelIncomp")
    fun payCancelIncomp(@Body request: OctopusCancelRequest = OctopusCancelRequest()): Call<ResponseBody>


}
