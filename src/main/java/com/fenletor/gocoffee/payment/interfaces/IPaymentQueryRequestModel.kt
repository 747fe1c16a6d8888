/*
 * Marker type for models used to look up a payment's status; no members.
 */
package com.fenletor.gocoffee.payment.interfaces

interface IPaymentQueryRequestModel
