/*
 * Declares a memberless interface, so implementing it adds no required methods.
 */
package com.fenletor.gocoffee.payment.interfaces

interface IPaymentModel
