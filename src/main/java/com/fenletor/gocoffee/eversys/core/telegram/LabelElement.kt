/*
 * A positioned text element adding font size, style, alignment and RGB colors, with white text on
 * black by default.
 */
package com.fenletor.gocoffee.eversys.core.telegram

class LabelElement (
    contentHex: String,
    width: Int,
    height: Int,
    x: Int,
    y: Int,
    val fontSize: Int,
    val style: FontStyle,
    val align: TextAlign,
    val fontColorRGB: String = "FFFFFF",
    val backgroundColorRGB: String = "000000"
    )  : DataElement(contentHex, width, height, x, y){
    /**
     * Each style value is a separate bit.
     */
    enum class FontStyle (val value: Int) {
        NORMAL      (0x00),
        BOLD        (0x01),
        ITALIC      (0x02),
        UNDERLINE   (0x04),
        STRIKEOUT   (0x08)
    }

    enum class TextAlign (val value: Int) {
        LEFT        (0x01),
        CENTER      (0x02),
        RIGHT       (0x04);
    }
}
