// Stand-in for ML Kit's Latin-script TextRecognizerOptions (com.google.mlkit:text-recognition), which
// needs Play services and native code that this JVM lacks. Only DEFAULT_OPTIONS is used.
package com.google.mlkit.vision.text.latin

class TextRecognizerOptions private constructor() {
    companion object {
        @JvmField
        val DEFAULT_OPTIONS = TextRecognizerOptions()
    }
}
