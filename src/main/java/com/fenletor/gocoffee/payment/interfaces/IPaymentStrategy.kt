/*
 * Entry point for starting or checking a payment without choosing a provider; a null result means
 * no result was produced.
 */
package com.fenletor.gocoffee.payment.interfaces

interface IPaymentStrategy {

    fun <T : IPaymentBuildRequestModel, R : IPaymentBuildResponseModel> makePayment(model: T): R?

    fun <T : IPaymentQueryRequestModel, R : IPaymentQueryResponseModel> checkPayment(model: T): R?
}
