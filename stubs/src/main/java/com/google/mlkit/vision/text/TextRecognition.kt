// Stand-in for ML Kit's text recognizer (com.google.mlkit:text-recognition), which needs Play services
// and native code that this JVM lacks. Recognition is handed to Tesseract (Debian's tesseract-ocr with
// its English data) through Tess4J, on a background thread, and completes a real play-services Task.
package com.google.mlkit.vision.text

import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.TaskCompletionSource
import com.google.mlkit.vision.common.InputImage
import com.google.mlkit.vision.text.latin.TextRecognizerOptions
import net.sourceforge.tess4j.Tesseract
import java.awt.image.BufferedImage
import java.io.File
import java.util.concurrent.Executors

class Text(val text: String)

class TextRecognizer internal constructor() : java.io.Closeable {
    fun process(image: InputImage): Task<Text> {
        val source = TaskCompletionSource<Text>()
        val bitmap = image.bitmap
        val pixels = IntArray(bitmap.width * bitmap.height)
        bitmap.getPixels(pixels, 0, bitmap.width, 0, 0, bitmap.width, bitmap.height)
        executor.execute {
            try {
                val buffered = BufferedImage(bitmap.width, bitmap.height, BufferedImage.TYPE_INT_RGB)
                buffered.setRGB(0, 0, bitmap.width, bitmap.height, pixels, 0, bitmap.width)
                val tesseract = Tesseract()
                tesseract.setDatapath(tessdata())
                tesseract.setLanguage("eng")
                source.setResult(Text(tesseract.doOCR(buffered).trim()))
            } catch (e: Throwable) {
                source.setException(e as? Exception ?: RuntimeException(e))
            }
        }
        return source.task
    }

    // Each process call makes its own Tesseract, so there is nothing to release.
    override fun close() {}

    private fun tessdata(): String =
        System.getenv("TESSDATA_PREFIX")
            ?: File("/usr/share/tesseract-ocr").listFiles()?.map { File(it, "tessdata") }
                ?.firstOrNull { File(it, "eng.traineddata").exists() }?.path
            ?: "/usr/share/tesseract-ocr/5/tessdata"

    private companion object {
        val executor = Executors.newSingleThreadExecutor { Thread(it, "text-recognizer").apply { isDaemon = true } }
    }
}

object TextRecognition {
    @JvmStatic
    fun getClient(options: TextRecognizerOptions): TextRecognizer = TextRecognizer()
}
