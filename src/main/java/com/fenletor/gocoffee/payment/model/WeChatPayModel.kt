/*
 * WeChat Pay model that serves both to start a payment and to check its status. amount defaults to
 * null, so the model can be built from an invoice number alone.
 */
package com.fenletor.gocoffee.payment.model

import com.fenletor.gocoffee.payment.interfaces.IPaymentBuildRequestModel
import com.fenletor.gocoffee.payment.interfaces.IPaymentQueryRequestModel

class WeChatPayModel(val invoiceNo: String?, val amount: String? = null) : IPaymentBuildRequestModel, IPaymentQueryRequestModel
