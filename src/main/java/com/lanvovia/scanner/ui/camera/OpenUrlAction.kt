/*
 * Click handler that passes the raw value as a URI to any app that can view it, and shows a Toast
 * if launching fails.
 */
package com.lanvovia.scanner.ui.camera

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.widget.Toast
import com.lanvovia.scanner.engine.vision.ScannedBarcodeResult

/** Opens the scanned URL in an external application. */
internal class OpenUrlAction(
    private val barcodeResult: ScannedBarcodeResult,
    private val ctx: Context
) : () -> Unit {
    override fun invoke() {
        try {
            val intent = Intent(Intent.ACTION_VIEW, Uri.parse(barcodeResult.rawValue)).apply {
                // Lets startActivity work when ctx is not an Activity.
                addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            }
            // Throws if no app can handle the intent, and the catch turns that into the Toast.
            ctx.startActivity(intent)
        } catch (_: Exception) {
            Toast.makeText(ctx, "Cannot open URL", Toast.LENGTH_SHORT).show()
        }
    }
}
