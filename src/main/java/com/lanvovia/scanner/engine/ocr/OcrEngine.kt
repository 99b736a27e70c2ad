package com.lanvovia.scanner.engine.ocr

import android.graphics.Bitmap
import com.google.mlkit.vision.common.InputImage
import com.google.mlkit.vision.text.TextRecognition
import com.google.mlkit.vision.text.latin.TextRecognizerOptions
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlin.coroutines.resume

/**
 * OCR Engine untuk mengekstrak teks dari bitmap menggunakan Google ML Kit.
 */
object OcrEngine {

    /**
     * Ekstrak teks dari bitmap.
     */
    suspend fun extractText(bitmap: Bitmap): Result<String> {
        return try {
            val recognizer = TextRecognition.getClient(TextRecognizerOptions.DEFAULT_OPTIONS)
            // Rotation is passed as 0, so the bitmap must already be upright.
            val image = InputImage.fromBitmap(bitmap, 0)

            // Both listeners resume with a Result, so recognition failures come back as
            // Result.failure. The catch only sees errors thrown while creating the client or
            // image.
            // The recognizer is closed once this call has its result.
            recognizer.use { suspendCancellableCoroutine { cont ->
                recognizer.process(image)
                    .addOnSuccessListener { visionText ->
                        cont.resume(Result.success(visionText.text))
                    }
                    .addOnFailureListener { e ->
                        cont.resume(Result.failure(e))
                    }
            } }
        } catch (e: Exception) {
            Result.failure(e)
        }
    }
}
