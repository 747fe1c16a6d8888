/*
 * Result type shared by starting and checking a payment. qrCodeContent defaults to null and may be
 * left out, while invoiceNo and status must always be given.
 */
package com.fenletor.gocoffee.payment.model

import com.fenletor.gocoffee.payment.interfaces.IPaymentBuildResponseModel
import com.fenletor.gocoffee.payment.interfaces.IPaymentQueryResponseModel

class PaymentServiceResponseModel(val invoiceNo: String, val qrCodeContent: String? = null, val status: String) : IPaymentBuildResponseModel, IPaymentQueryResponseModel
