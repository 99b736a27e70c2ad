/*
 * Wraps the gallery callback as a function object that forwards each call unchanged.
 */
package com.lanvovia.scanner.ui.dashboard

internal class VeloCaptureGalleryClick(
    private val onGalleryClick: () -> Unit
) : () -> Unit {
    override fun invoke() {
        onGalleryClick()
    }
}
