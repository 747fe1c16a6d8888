/*
 * Body for the ECR pay call; only orderNo and realTotal have no defaults.
 */
package com.fenletor.gocoffee.network

class ECRPayRequest(val lang: String = "tc",
                    val orderDetail: String= "coffee_code1",
                    val orderNo: String,
                    val realTotal: Double,
                    val type: String = "ecr")
