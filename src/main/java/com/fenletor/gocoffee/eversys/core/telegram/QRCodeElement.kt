package com.fenletor.gocoffee.eversys.core.telegram

// Square: size is both width and height
class QRCodeElement (contentHex: String, size: Int, x: Int, y: Int) : DataElement(contentHex, size, size, x, y) {
}
