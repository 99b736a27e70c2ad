/*
 * A shared singleton handler with an empty invoke body, so calling it changes nothing.
 */
package com.lanvovia.scanner.ui.dashboard

internal object VeloDocumentCardNoOp : () -> Unit {
    override fun invoke() {
    }
}
