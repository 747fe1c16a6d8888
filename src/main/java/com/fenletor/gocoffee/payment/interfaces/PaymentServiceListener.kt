/*
 * Callback that receives an invoice number and its new status string.
 */
package com.fenletor.gocoffee.payment.interfaces

interface PaymentServiceListener {
    fun  onPaymentStatusChanged(invoiceNo: String, status: String)
}
