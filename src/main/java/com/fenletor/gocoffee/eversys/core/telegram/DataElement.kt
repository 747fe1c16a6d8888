/*
 * Base for screen elements: hex content plus width, height and x, y position.
 */
package com.fenletor.gocoffee.eversys.core.telegram

open class DataElement (val contentHex: String, val width: Int, val height: Int, val x: Int, val y: Int) {
}
