/*
 * Start-payment result for Octopus, with an order number and a numeric amount.
 */
package com.fenletor.gocoffee.payment.model

import com.fenletor.gocoffee.payment.interfaces.IPaymentBuildResponseModel

class OctopusPaymentBuildResponse(val orderNo: String, val amount: Double) : IPaymentBuildResponseModel
