/*
 * Body for the Octopus pay call, matching the ECR request except type defaults to octopus.
 */
package com.fenletor.gocoffee.network

class OctopusPayRequest(val lang: String = "tc",
                        val orderDetail: String= "coffee_code1",
                        val orderNo: String,
                        val realTotal: Double,
                        val type: String = "octopus")
