/*
 * Status-lookup result for ECR, reduced to a single success flag.
 */
package com.fenletor.gocoffee.payment.model

import com.fenletor.gocoffee.payment.interfaces.IPaymentQueryResponseModel

class ECRPaymentQueryResponse(val isSuccess: Boolean) : IPaymentQueryResponseModel
