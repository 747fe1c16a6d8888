/*
 * Marker type for results of a payment status lookup; no members.
 */
package com.fenletor.gocoffee.payment.interfaces

interface IPaymentQueryResponseModel
