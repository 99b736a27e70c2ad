/*
 * Provides a singleton no-argument function object whose invocation does nothing.
 */
package com.lanvovia.scanner.ui.dashboard

internal object VeloTopAppBarNoOp : () -> Unit { override fun invoke() {} }
