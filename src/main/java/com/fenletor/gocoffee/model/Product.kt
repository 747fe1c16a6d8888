/*
 * Describes a product by key, names in three languages, and an amount kept as a string.
 */
package com.fenletor.gocoffee.model

class Product(val key: String,
              val nameTC:String,
              val nameCN:String,
              val nameEN:String,
              val amount: String) {

    /**
     * Prints all five fields, each after a label.
     */
    override fun toString(): String {
        return "ProductKey: $key ProductNameTC: $nameTC ProductNameCN: $nameCN ProductNameEN: $nameEN Amount: $amount"
    }
}
