/*
 * Zero-argument callback that hands the stored context and contact to saveContactToPhone when
 * invoked.
 */
package com.lanvovia.scanner.ui.tools

import android.content.Context
import com.lanvovia.scanner.engine.ai.ContactInfo

internal class SaveContactAction(
    private val context: Context,
    private val contact: ContactInfo,
) : () -> Unit {
    override fun invoke() {
        saveContactToPhone(context, contact)
    }
}
