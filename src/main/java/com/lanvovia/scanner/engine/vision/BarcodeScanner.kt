/*
 * Runs ML Kit barcode detection on a bitmap and turns the first barcode with a non-blank raw value
 * into a ScannedBarcodeResult. Both entry points share one client and follow the same steps. They
 * pick the first usable barcode, use its display value or else its raw value, and get format and
 * value-type labels from the two private mappers. scanBitmap reports through a callback that fires
 * only when such a barcode is found. scanBitmapSuspend waits for ML Kit and returns null when
 * nothing usable is found or the scan fails.
 */
package com.lanvovia.scanner.engine.vision

import android.graphics.Bitmap
import com.google.mlkit.vision.barcode.BarcodeScannerOptions
import com.google.mlkit.vision.barcode.BarcodeScanning
import com.google.mlkit.vision.barcode.common.Barcode
import com.google.mlkit.vision.common.InputImage
import kotlin.coroutines.resume
import kotlinx.coroutines.suspendCancellableCoroutine

class BarcodeScanner {

    /**
     * Every format ML Kit supports is enabled, so formats missing from the label table still
     * decode and get the generic label.
     */
    private val options = BarcodeScannerOptions.Builder()
        .setBarcodeFormats(Barcode.FORMAT_ALL_FORMATS)
        .build()

    /**
     * One client is built per instance and reused by every call.
     */
    private val client = BarcodeScanning.getClient(options)

    fun scanBitmap(
        bitmap: Bitmap,
        onDetected: (ScannedBarcodeResult) -> Unit
    ) {
        // Rotation 0 means the bitmap is taken as already upright, so a rotated frame must be
        // turned before it reaches here.
        val image = InputImage.fromBitmap(bitmap, 0)
        client.process(image).addOnSuccessListener { barcodes ->
            val first = barcodes.firstOrNull { !it.rawValue.isNullOrBlank() } ?: return@addOnSuccessListener
            // The filter above already excluded null and blank values; this check only gives the
            // rest of the block a non-null String.
            val raw = first.rawValue ?: return@addOnSuccessListener
            val display = first.displayValue ?: raw
            val typeLabel = mapFormatLabel(first.format)
            val (category, isUrl) = mapValueType(first, raw)

            onDetected(
                ScannedBarcodeResult(
                    rawValue = raw,
                    displayValue = display,
                    formatLabel = typeLabel,
                    valueTypeLabel = category,
                    isUrl = isUrl
                )
            )
        }
    }

    /**
     * Each isActive check skips resuming once the coroutine is cancelled, so a late ML Kit
     * callback then does nothing.
     */
    suspend fun scanBitmapSuspend(bitmap: Bitmap): ScannedBarcodeResult? = suspendCancellableCoroutine { cont ->
        val image = InputImage.fromBitmap(bitmap, 0)
        client.process(image)
            .addOnSuccessListener { barcodes ->
                val first = barcodes.firstOrNull { !it.rawValue.isNullOrBlank() } ?: run {
                    if (cont.isActive) cont.resume(null)
                    return@addOnSuccessListener
                }
                val raw = first.rawValue ?: run {
                    if (cont.isActive) cont.resume(null)
                    return@addOnSuccessListener
                }
                val display = first.displayValue ?: raw
                val typeLabel = mapFormatLabel(first.format)
                val (category, isUrl) = mapValueType(first, raw)

                if (cont.isActive) {
                    cont.resume(
                        ScannedBarcodeResult(
                            rawValue = raw,
                            displayValue = display,
                            formatLabel = typeLabel,
                            valueTypeLabel = category,
                            isUrl = isUrl
                        )
                    )
                }
            }
            .addOnFailureListener {
                if (cont.isActive) cont.resume(null)
            }
    }

    private fun mapValueType(barcode: Barcode, raw: String): Pair<String, Boolean> {
        val isUrl = raw.startsWith("http://", ignoreCase = true) || 
                    raw.startsWith("https://", ignoreCase = true) || 
                    barcode.valueType == Barcode.TYPE_URL

        val category = when (barcode.valueType) {
            Barcode.TYPE_URL -> "Website URL"
            Barcode.TYPE_WIFI -> "Wi-Fi Network"
            Barcode.TYPE_PHONE -> "Phone Number"
            Barcode.TYPE_SMS -> "SMS Message"
            Barcode.TYPE_CONTACT_INFO -> "Contact vCard"
            Barcode.TYPE_EMAIL -> "Email Address"
            Barcode.TYPE_GEO -> "Geo Location"
            Barcode.TYPE_PRODUCT -> "Product Code"
            else -> if (isUrl) "Website URL" else "Text Content"
        }
        return Pair(category, isUrl)
    }

    /**
     * Formats not listed, such as ITF or Codabar, get the label Barcode.
     */
    private fun mapFormatLabel(format: Int): String {
        return when (format) {
            Barcode.FORMAT_QR_CODE -> "QR Code"
            Barcode.FORMAT_AZTEC -> "Aztec"
            Barcode.FORMAT_DATA_MATRIX -> "Data Matrix"
            Barcode.FORMAT_PDF417 -> "PDF417"
            Barcode.FORMAT_UPC_A -> "UPC-A"
            Barcode.FORMAT_UPC_E -> "UPC-E"
            Barcode.FORMAT_EAN_8 -> "EAN-8"
            Barcode.FORMAT_EAN_13 -> "EAN-13"
            Barcode.FORMAT_CODE_39 -> "Code 39"
            Barcode.FORMAT_CODE_128 -> "Code 128"
            else -> "Barcode"
        }
    }
}
