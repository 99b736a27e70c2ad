/*
 * Click handler that copies the barcode's raw value, not its display value, to the system
 * clipboard as plain text, then confirms with a short Toast.
 */
package com.lanvovia.scanner.ui.camera

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.widget.Toast
import com.lanvovia.scanner.engine.vision.ScannedBarcodeResult

/** Copies the barcode value to clipboard and shows a Toast. */
internal class CopyBarcodeAction(
    private val ctx: Context,
    private val barcodeResult: ScannedBarcodeResult
) : () -> Unit {
    override fun invoke() {
        // The cast throws if the service is missing or of another type.
        val clipboard = ctx.getSystemService(Context.CLIPBOARD_SERVICE)
            as ClipboardManager
        clipboard.setPrimaryClip(
            ClipData.newPlainText("Scanned Code", barcodeResult.rawValue)
        )
        Toast.makeText(ctx, "Copied to clipboard", Toast.LENGTH_SHORT).show()
    }
}
