/*
 * Groups one order's numbers from four payment channels, any of which may be null.
 */
package com.fenletor.gocoffee.model

data class Order(val weChatPayOrderNo: String?,
                 val alipayOrderNo: String?,
                 val octopusOrderNo: String?,
                 val ecrOrderNo: String?){

    /**
     * Declared in the body, so data-class equals, hashCode, copy and toString ignore it.
     */
    var handled = false
}
