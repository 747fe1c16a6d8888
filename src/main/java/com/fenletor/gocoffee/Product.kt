/*
 * Holds one product's key, two name strings and amount as plain strings, and formats them into one
 * line.
 */
package com.fenletor.gocoffee

class Product(key: String, nameCN: String, nameEN: String, amount: String) {
    val key = key
    val nameCN = nameCN
    val nameEN = nameEN
    val amount = amount

    override fun toString(): String {
        return "ProductKey: $key ProductNameCN: $nameCN ProductNameEN: $nameEN Amount: $amount"
    }
}
