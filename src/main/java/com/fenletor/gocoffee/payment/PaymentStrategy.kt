/*
 * Routes each payment request to the first service in the supplied array that accepts it, and
 * returns that service's result. makePayment and checkPayment each pick a service through the
 * matching getPaymentService overload, then pass the same model on. If no service applies, both
 * return null and no service is called. Array order therefore sets priority when several services
 * accept the same model.
 */
package com.fenletor.gocoffee.payment

import com.fenletor.gocoffee.payment.interfaces.IPaymentBuildRequestModel
import com.fenletor.gocoffee.payment.interfaces.IPaymentBuildResponseModel
import com.fenletor.gocoffee.payment.interfaces.IPaymentQueryRequestModel
import com.fenletor.gocoffee.payment.interfaces.IPaymentQueryResponseModel
import com.fenletor.gocoffee.payment.interfaces.IPaymentService
import com.fenletor.gocoffee.payment.interfaces.IPaymentStrategy

class PaymentStrategy(private val paymentServices: Array<IPaymentService>) : IPaymentStrategy {

    override fun <T : IPaymentBuildRequestModel, R : IPaymentBuildResponseModel> makePayment(model: T): R? {
        return getPaymentService(model)?.makePayment(model)
    }

    override fun <T : IPaymentQueryRequestModel, R : IPaymentQueryResponseModel> checkPayment(model: T): R? {
        return getPaymentService(model)?.checkPayment(model)
    }

    /**
     * Scans in array order: with services [A, B] that both accept the model, A is returned and B
     * is never asked.
     */
    private fun <T : IPaymentBuildRequestModel> getPaymentService(model: T): IPaymentService? {
        for (p in paymentServices) {
            if (p.appliesTo(model)) {
                return p
            }
        }
        return null
    }

    private fun <T : IPaymentQueryRequestModel> getPaymentService(model: T): IPaymentService? {
        for (p in paymentServices) {
            if (p.appliesTo(model)) {
                return p
            }
        }
        return null
    }
}
