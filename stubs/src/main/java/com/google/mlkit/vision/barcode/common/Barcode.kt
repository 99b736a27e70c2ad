// Stand-in for ML Kit's Barcode (com.google.mlkit:barcode-scanning), which needs native code this JVM
// lacks. The values come from ZXing: a format is the bit of ZXing's BarcodeFormat, a value type is
// ZXing's ParsedResultType.
package com.google.mlkit.vision.barcode.common

import com.google.zxing.BarcodeFormat
import com.google.zxing.client.result.ParsedResultType

class Barcode(val rawValue: String?, val displayValue: String?, val format: Int, val valueType: Int) {
    companion object {
        /**
         * Unlike ML Kit, whose FORMAT_ and TYPE_ values are fixed constants of its own, these are
         * computed when the class loads from the order of ZXing's enums, so the numbers differ
         * from ML Kit's.
         */
        internal fun bit(format: BarcodeFormat) = 1 shl format.ordinal

        const val FORMAT_ALL_FORMATS = 0
        @JvmField val FORMAT_QR_CODE = bit(BarcodeFormat.QR_CODE)
        @JvmField val FORMAT_AZTEC = bit(BarcodeFormat.AZTEC)
        @JvmField val FORMAT_DATA_MATRIX = bit(BarcodeFormat.DATA_MATRIX)
        @JvmField val FORMAT_PDF417 = bit(BarcodeFormat.PDF_417)
        @JvmField val FORMAT_UPC_A = bit(BarcodeFormat.UPC_A)
        @JvmField val FORMAT_UPC_E = bit(BarcodeFormat.UPC_E)
        @JvmField val FORMAT_EAN_8 = bit(BarcodeFormat.EAN_8)
        @JvmField val FORMAT_EAN_13 = bit(BarcodeFormat.EAN_13)
        @JvmField val FORMAT_CODE_39 = bit(BarcodeFormat.CODE_39)
        @JvmField val FORMAT_CODE_128 = bit(BarcodeFormat.CODE_128)

        @JvmField val TYPE_URL = ParsedResultType.URI.ordinal
        @JvmField val TYPE_WIFI = ParsedResultType.WIFI.ordinal
        @JvmField val TYPE_PHONE = ParsedResultType.TEL.ordinal
        @JvmField val TYPE_SMS = ParsedResultType.SMS.ordinal
        @JvmField val TYPE_CONTACT_INFO = ParsedResultType.ADDRESSBOOK.ordinal
        @JvmField val TYPE_EMAIL = ParsedResultType.EMAIL_ADDRESS.ordinal
        @JvmField val TYPE_GEO = ParsedResultType.GEO.ordinal
        @JvmField val TYPE_PRODUCT = ParsedResultType.PRODUCT.ordinal
    }
}
