/*
 * Marker type for models that start a payment; it declares no members.
 */
package com.fenletor.gocoffee.payment.interfaces

interface IPaymentBuildRequestModel
