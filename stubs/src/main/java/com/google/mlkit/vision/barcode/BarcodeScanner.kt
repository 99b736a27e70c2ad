// Stand-in for ML Kit's barcode scanner client (com.google.mlkit:barcode-scanning), which needs native
// Android code: it decodes the InputImage's bitmap with ZXing (com.google.zxing:core) and answers with a
// real play-services Task.
package com.google.mlkit.vision.barcode

import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.TaskCompletionSource
import com.google.mlkit.vision.barcode.common.Barcode
import com.google.mlkit.vision.common.InputImage
import com.google.zxing.BarcodeFormat
import com.google.zxing.BinaryBitmap
import com.google.zxing.DecodeHintType
import com.google.zxing.MultiFormatReader
import com.google.zxing.NotFoundException
import com.google.zxing.RGBLuminanceSource
import com.google.zxing.client.result.ResultParser
import com.google.zxing.common.HybridBinarizer
import com.google.zxing.multi.GenericMultipleBarcodeReader

/**
 * Decodes the image's pixels with ZXing, limited to the option's formats, and completes the task
 * before returning it, unlike ML Kit, which detects on a background executor and completes the
 * task later.
 */
class BarcodeScanner internal constructor(private val options: BarcodeScannerOptions) {

    fun process(image: InputImage): Task<List<Barcode>> {
        val source = TaskCompletionSource<List<Barcode>>()
        try {
            source.setResult(decode(image))
        } catch (e: Exception) {
            source.setException(e)
        }
        return source.task
    }

    private fun decode(image: InputImage): List<Barcode> {
        val bitmap = image.bitmap
        val pixels = IntArray(bitmap.width * bitmap.height)
        bitmap.getPixels(pixels, 0, bitmap.width, 0, 0, bitmap.width, bitmap.height)
        val formats = BarcodeFormat.entries.filter { options.formats == 0 || options.formats and Barcode.bit(it) != 0 }
        val hints = mapOf(DecodeHintType.TRY_HARDER to true, DecodeHintType.POSSIBLE_FORMATS to formats)
        val binary = BinaryBitmap(HybridBinarizer(RGBLuminanceSource(bitmap.width, bitmap.height, pixels)))
        val results = try {
            GenericMultipleBarcodeReader(MultiFormatReader()).decodeMultiple(binary, hints)
        } catch (e: NotFoundException) {
            emptyArray()
        }
        return results.map { result ->
            val parsed = ResultParser.parseResult(result)
            Barcode(result.text, parsed.displayResult, Barcode.bit(result.barcodeFormat), parsed.type.ordinal)
        }
    }
}
