/*
 * Status-lookup request for ECR, identified by order number and amount.
 */
package com.fenletor.gocoffee.payment.model

import com.fenletor.gocoffee.payment.interfaces.IPaymentQueryRequestModel

class ECRPaymentQueryRequest(val orderNo: String, val amount: Double) : IPaymentQueryRequestModel
