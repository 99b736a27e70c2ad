/*
 * Function object that does nothing when invoked, for callbacks that need no action.
 */
package com.lanvovia.scanner.ui.dialogs

private class NoOpAction : () -> Unit {
    override fun invoke() {
        // no-op
    }
}
