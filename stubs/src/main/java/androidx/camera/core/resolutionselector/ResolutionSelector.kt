// Stand-in for CameraX's ResolutionSelector and AspectRatioStrategy (androidx.camera:camera-core): the
// stand-in camera has one resolution, so the choice is only carried.
package androidx.camera.core.resolutionselector

class AspectRatioStrategy private constructor() {
    companion object {
        @JvmField val RATIO_4_3_FALLBACK_AUTO_STRATEGY = AspectRatioStrategy()
    }
}

class ResolutionSelector private constructor(val aspectRatioStrategy: AspectRatioStrategy?) {
    class Builder {
        private var strategy: AspectRatioStrategy? = null

        fun setAspectRatioStrategy(strategy: AspectRatioStrategy) = apply { this.strategy = strategy }

        fun build() = ResolutionSelector(strategy)
    }
}
