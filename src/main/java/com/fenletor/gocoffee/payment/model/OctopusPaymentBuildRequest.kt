/*
 * Start-payment request for Octopus, carrying the amount as a string.
 */
package com.fenletor.gocoffee.payment.model

import com.fenletor.gocoffee.payment.interfaces.IPaymentBuildRequestModel

class OctopusPaymentBuildRequest(val amount: String) : IPaymentBuildRequestModel
