/*
 * Maps the ECR pay reply via Gson; each SerializedName gives the JSON key, so a Kotlin name can
 * differ, as code does for responseCode.
 */
package com.fenletor.gocoffee.network

import com.google.gson.JsonObject
import com.google.gson.annotations.SerializedName

data class ECRPayResponse(
        @SerializedName("result")
        val result: String,
        @SerializedName("detail")
        val detail: String,
        @SerializedName("responseCode")
        val code: String,
        @SerializedName("date")
        val date: String,
        @SerializedName("commandCode")
        val commandCode: String,
        @SerializedName("seq")
        val seq: String,
        @SerializedName("actionCode")
        val actionCode: String,
        @SerializedName("detailInObject")
        val detailInObject: JsonObject?,
        @SerializedName("receiptNo")
        val receiptNo: String?
)
