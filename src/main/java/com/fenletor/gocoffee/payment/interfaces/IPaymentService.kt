/*
 * Contract for a payment provider: the appliesTo overloads say whether it accepts a start or a
 * status-lookup model, and makePayment or checkPayment then handles that model, possibly returning
 * null.
 */
package com.fenletor.gocoffee.payment.interfaces

interface IPaymentService {

    fun <T : IPaymentBuildRequestModel> appliesTo(model: T): Boolean

    fun <T : IPaymentQueryRequestModel> appliesTo(model: T): Boolean

    fun <T : IPaymentBuildRequestModel, R : IPaymentBuildResponseModel> makePayment(model: T): R?

    fun <T : IPaymentQueryRequestModel, R : IPaymentQueryResponseModel> checkPayment(model: T): R?
}
