/*
 * An image element always sized 800 by 600 and placed at 0, 0.
 */
package com.fenletor.gocoffee.eversys.core.telegram

class ImageElement (contentHex: String) : DataElement(contentHex, IDEAL_WIDTH, IDEAL_HEIGHT, 0, 0) {
    companion object {
        private const val IDEAL_WIDTH = 800
        private const val IDEAL_HEIGHT = 600
    }
}
