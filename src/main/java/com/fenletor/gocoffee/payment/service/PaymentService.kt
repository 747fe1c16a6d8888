/*
 * Base class for payment services: a caller asks appliesTo whether a service handles a model's
 * class, then routes it through makePayment or checkPayment to the subclass's build or query.
 */
package com.fenletor.gocoffee.payment.service

import com.fenletor.gocoffee.payment.interfaces.IPaymentBuildRequestModel
import com.fenletor.gocoffee.payment.interfaces.IPaymentBuildResponseModel
import com.fenletor.gocoffee.payment.interfaces.IPaymentQueryRequestModel
import com.fenletor.gocoffee.payment.interfaces.IPaymentQueryResponseModel
import com.fenletor.gocoffee.payment.interfaces.IPaymentService

abstract class PaymentService<BuildRequestModel: IPaymentBuildRequestModel, BuildResponseModel: IPaymentBuildResponseModel, QueryRequestModel: IPaymentQueryRequestModel, QueryResponseModel: IPaymentQueryResponseModel> : IPaymentService {

    abstract val buildRequestModelClass: Class<BuildRequestModel>
    abstract val queryRequestModelClass: Class<QueryRequestModel>
    protected abstract fun build(model: BuildRequestModel): BuildResponseModel?
    protected abstract fun query(model: QueryRequestModel): QueryResponseModel?
    override fun <T: IPaymentBuildRequestModel> appliesTo(model: T) = buildRequestModelClass == model.javaClass
    override fun <T: IPaymentQueryRequestModel> appliesTo(model: T) = queryRequestModelClass == model.javaClass

    /**
     * The model is passed unchanged with an unchecked cast, so callers should check appliesTo
     * first.
     */
    override fun <T : IPaymentBuildRequestModel, R : IPaymentBuildResponseModel> makePayment(model: T): R? = build(model as BuildRequestModel) as R?
    override fun <T: IPaymentQueryRequestModel, R : IPaymentQueryResponseModel> checkPayment(model: T): R? = query(model as QueryRequestModel) as R?
}
