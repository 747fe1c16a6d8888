/*
 * Gson maps a JSON payment reply onto this class, one property per key, with the "code" key
 * landing in octopusCode. Only payAmount and cardBalance are declared nullable. Gson sets fields
 * by reflection, so a missing key can still leave a non-null property holding null.
 */
package com.fenletor.gocoffee.network

import com.google.gson.annotations.SerializedName

/**
 * Every value, amounts and times included, arrives as a string; callers must parse them
 * themselves.
 */
internal data class OctopusPayResponse(
        @SerializedName("result")
        val result: String,
        @SerializedName("timestamp")
        val timestamp: String,
        @SerializedName("note")
        val note: String,
        @SerializedName("machineId")
        val machineId: String,
        @SerializedName("code")
        val octopusCode: String,
        @SerializedName("cardId")
        val cardId: String,
        @SerializedName("payAmount")
        val payAmount: String?,
        @SerializedName("cardBalance")
        val cardBalance: String?,
        @SerializedName("receiptNo")
        val receiptNo: String,
        @SerializedName("alertMessage")
        val alertMessage: String,
        @SerializedName("lastAddValue")
        val lastAddValue: String,
        @SerializedName("transactionTime")
        val transactionTime: String
)
