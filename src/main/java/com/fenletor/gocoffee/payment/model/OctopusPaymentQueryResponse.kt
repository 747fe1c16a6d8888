/*
 * Status-lookup result for Octopus, holding a success flag, a code and a card id, plus an optional
 * balance and amount paid.
 */
package com.fenletor.gocoffee.payment.model

import com.fenletor.gocoffee.payment.interfaces.IPaymentQueryResponseModel

class OctopusPaymentQueryResponse(val isSuccess: Boolean, val code: String, val cardId: String, val cardBalance: String?, val amountPaid: String?): IPaymentQueryResponseModel
