/*
 * Holds one message's display date text and its body, both as plain strings.
 */
package com.fenletor.gocoffee.other

class Message(val date: String, val message: String)
