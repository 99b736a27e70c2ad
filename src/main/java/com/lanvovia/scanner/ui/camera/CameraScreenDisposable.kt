/*
 * Cleanup result for a Compose DisposableEffect: when the effect leaves composition it detaches
 * the lifecycle observer and shuts down the analysis executor.
 */
package com.lanvovia.scanner.ui.camera

import androidx.compose.runtime.DisposableEffectResult
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner
import java.util.concurrent.ExecutorService

private class CameraScreenDisposable(
    private val lifecycleOwner: LifecycleOwner,
    private val observer: LifecycleEventObserver,
    private val analysisExecutor: ExecutorService
) : DisposableEffectResult {
    override fun dispose() {
        lifecycleOwner.lifecycle.removeObserver(observer)
        // Already queued analysis tasks still run, but new ones are rejected.
        analysisExecutor.shutdown()
    }
}
