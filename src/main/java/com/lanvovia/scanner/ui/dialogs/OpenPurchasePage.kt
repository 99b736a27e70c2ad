/*
 * Opens the product purchase page with an ACTION_VIEW intent started from the given context, so an
 * app that handles web links shows it.
 */
package com.lanvovia.scanner.ui.dialogs

import android.content.Context
import android.content.Intent
import android.net.Uri

private class OpenPurchasePage(
    private val context: Context,
) : () -> Unit {
    override fun invoke() {
        val intent = Intent(Intent.ACTION_VIEW,
            Uri.parse("https://shop.example/vendor/scanner-pro"))
        context.startActivity(intent)
    }
}
