/*
 * Marker type for results returned when a payment is started; no members.
 */
package com.fenletor.gocoffee.payment.interfaces

interface IPaymentBuildResponseModel
