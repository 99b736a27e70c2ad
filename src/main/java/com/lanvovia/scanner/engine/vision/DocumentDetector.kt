package com.lanvovia.scanner.engine.vision

import android.graphics.Bitmap
import com.lanvovia.scanner.data.model.CaptureMode
import com.lanvovia.scanner.data.model.Quadrilateral
import com.lanvovia.scanner.data.model.ScanPoint
import java.nio.ByteBuffer
import kotlin.math.atan2
import kotlin.math.cos
import kotlin.math.hypot
import kotlin.math.roundToInt
import kotlin.math.sin

/**
 * Page detector: Otsu and adaptive thresholds on morphologically filtered luma,
 * border-color foreground masks, Sobel+NMS+hysteresis edge components and Hough
 * lines, followed by convex hull + Douglas-Peucker reduction to four corners.
 */
class DocumentDetector(
    private val minAreaRatio: Float = 0.085f,
    private val maxAreaRatio: Float = 0.90f,
    private val smoothingAlpha: Float = 0.22f,
    private val targetMaxSide: Int = 200,
    val stabilizer: QuadStabilizer = QuadStabilizer(0.047f, 0.82f, 4),
) {
    /**
     * Scratch planes reused across YUV frames while the work size stays the same; a size change
     * allocates a new array and keeps it for later frames.
     */
    private var lumaScratch = IntArray(0)
    private var chromaUScratch = IntArray(0)
    private var chromaVScratch = IntArray(0)
    /**
     * Exponentially smoothed quad in normalized coordinates; it is shown while tracking and is
     * also handed to candidate selection as the temporal hint for the next frame.
     */
    private var smoothedQuad: Quadrilateral? = null
    /**
     * Holds only a detection just rejected as a spike, so that a second frame landing close to it
     * can be accepted as a real jump.
     */
    private var pendingQuad: Quadrilateral? = null
    /**
     * Consecutive frames without a usable detection; up to maxDroppedHoldFrames of them keep
     * showing the last smoothed quad before falling back to the guide.
     */
    private var droppedDetectionFrames = 0
    private val maxDroppedHoldFrames = 6

    /**
     * Clears all per-stream tracking state so the next frame starts with no smoothed quad, no
     * pending spike and no hold count; clearCooldown is forwarded unchanged to the stabilizer.
     */
    fun reset(clearCooldown: Boolean = false) {
        smoothedQuad = null
        pendingQuad = null
        droppedDetectionFrames = 0
        stabilizer.reset(clearCooldown)
    }

    /**
     * Per-frame output; quad is the smoothed detection in 0..1 coordinates of the upright frame,
     * or the mode's guide quad when nothing is tracked, and the stability fields are copied from
     * the stabilizer's result for that frame.
     */
    data class DetectionResult(
        val quad: Quadrilateral,
        val isDocumentDetected: Boolean,
        val stabilizerState: StabilizerState,
        val isStable: Boolean,
        val stableProgress: Float,
        val shouldTriggerCapture: Boolean,
        val cornerDrift: Float,
        val iou: Float,
        val uprightWidth: Int,
        val uprightHeight: Int,
        val processingMs: Float,
        val readiness: CaptureReadiness,
    )

    /** Reads YUV planes, rotates to upright and downsamples directly to the detection resolution. */
    internal fun analyzeYuvFrame(
        yBuffer: ByteBuffer,
        srcWidth: Int,
        srcHeight: Int,
        rowStride: Int,
        pixelStride: Int,
        rotationDegrees: Int,
        mode: CaptureMode = CaptureMode.DOCUMENT,
        isAutoCaptureEnabled: Boolean = true,
        currentTimeMs: Long = System.currentTimeMillis(),
        uBuffer: ByteBuffer? = null,
        vBuffer: ByteBuffer? = null,
        uvRowStride: Int = 0,
        uvPixelStride: Int = 0,
        batchGate: BatchPageGate? = null,
        captureDelayMs: Long = 1000L,
        focusReady: Boolean = true,
    ): DetectionResult {
        /**
         * Normalizes any rotation, including negative ones, into 0..359; for example -90 becomes
         * ((-90) + 360) % 360 = 270.
         */
        val rot = ((rotationDegrees % 360) + 360) % 360
        /**
         * Only 90 and 270 swap the sides: a 640x480 buffer at 90 degrees gives an upright 480x640
         * frame; any other value is treated as unrotated.
         */
        val uprightW = if (rot == 90 || rot == 270) srcHeight else srcWidth
        val uprightH = if (rot == 90 || rot == 270) srcWidth else srcHeight
        /**
         * Scale so the longer upright side becomes targetMaxSide, never upscaling: 480x640 with
         * 200 gives 200/640 = 0.3125, so the work grid is 150x200.
         */
        val scale = minOf(1f, targetMaxSide.toFloat() / uprightW.coerceAtLeast(uprightH).coerceAtLeast(1))
        /**
         * Each work side is at least 64, so tiny frames are sampled up rather than skipped and the
         * 64-pixel check in detection passes.
         */
        val workW = (uprightW * scale).roundToInt().coerceAtLeast(64)
        val workH = (uprightH * scale).roundToInt().coerceAtLeast(64)
        /**
         * Chroma is used only when both planes are present with positive strides; otherwise the
         * whole pipeline runs on luma alone.
         */
        val hasChroma = uBuffer != null && vBuffer != null && uvRowStride > 0 && uvPixelStride > 0
        val luma = if (lumaScratch.size == workW * workH) lumaScratch else IntArray(workW * workH).also { lumaScratch = it }
        val chromaU = if (hasChroma) {
            if (chromaUScratch.size == workW * workH) chromaUScratch else IntArray(workW * workH).also { chromaUScratch = it }
        } else {
            null
        }
        val chromaV = if (hasChroma) {
            if (chromaVScratch.size == workW * workH) chromaVScratch else IntArray(workW * workH).also { chromaVScratch = it }
        } else {
            null
        }
        /**
         * Every plane read below is bounds-checked against these limits; an out-of-range read
         * gives luma 0 or neutral chroma 128 instead of throwing.
         */
        val yLimit = yBuffer.limit()
        val uLimit = uBuffer?.limit() ?: 0
        val vLimit = vBuffer?.limit() ?: 0
        for (y in 0 until workH) {
            // Nearest-neighbour row pick in upright space: y = 100 of 200 work rows over 640
            // upright rows gives srcY = 320.
            val srcY = ((y.toFloat() / workH) * uprightH).toInt().coerceIn(0, uprightH - 1)
            val base = y * workW
            for (x in 0 until workW) {
                val srcX = ((x.toFloat() / workW) * uprightW).toInt().coerceIn(0, uprightW - 1)
                val bx: Int
                val by: Int
                // Maps the upright sample back to buffer coordinates: at 90 the upright column
                // becomes the buffer row reversed and the upright row becomes the buffer column;
                // at 270 the reverse; at 180 both axes flip.
                when (rot) {
                    90 -> { bx = srcY; by = (srcHeight - 1 - srcX).coerceIn(0, srcHeight - 1) }
                    180 -> {
                        bx = (srcWidth - 1 - srcX).coerceIn(0, srcWidth - 1)
                        by = (srcHeight - 1 - srcY).coerceIn(0, srcHeight - 1)
                    }
                    270 -> { bx = (srcWidth - 1 - srcY).coerceIn(0, srcWidth - 1); by = srcX }
                    else -> { bx = srcX; by = srcY }
                }
                // Byte offset honours the plane's row and pixel strides, so padded rows and
                // interleaved layouts are read at the right place.
                val idx = by * rowStride + bx * pixelStride
                luma[base + x] = if (idx in 0 until yLimit) yBuffer.get(idx).toInt() and 0xFF else 0
                if (chromaU != null && chromaV != null) {
                    // Chroma planes are read at half resolution in both axes, so buffer pixel (bx,
                    // by) uses chroma sample (bx/2, by/2).
                    val uvIdx = (by shr 1) * uvRowStride + (bx shr 1) * uvPixelStride
                    chromaU[base + x] = if (uvIdx in 0 until uLimit) uBuffer!!.get(uvIdx).toInt() and 0xFF else 128
                    chromaV[base + x] = if (uvIdx in 0 until vLimit) vBuffer!!.get(uvIdx).toInt() and 0xFF else 128
                }
            }
        }
        /**
         * The upright size, not the work size, is passed along so the result reports the frame the
         * normalized quad refers to.
         */
        return analyzeFrameChannels(
            luma, chromaU, chromaV, workW, workH, uprightW, uprightH, mode, isAutoCaptureEnabled, currentTimeMs,
            batchGate,
            captureDelayMs,
            focusReady,
        )
    }

    /**
     * Bitmap entry point: no rotation handling; the bitmap is resized to the work size and
     * converted to luma plus approximate chroma before the shared pipeline.
     */
    fun analyzeFrame(
        bitmap: Bitmap,
        mode: CaptureMode = CaptureMode.DOCUMENT,
        isAutoCaptureEnabled: Boolean = true,
        currentTimeMs: Long = System.currentTimeMillis(),
    ): DetectionResult {
        val srcW = bitmap.width
        val srcH = bitmap.height
        // Same sizing rule as the YUV path; a 4000x3000 bitmap with targetMaxSide 420 gives scale
        // 0.105 and a 420x315 work grid.
        val scale = minOf(1f, targetMaxSide.toFloat() / maxOf(srcW, srcH).coerceAtLeast(1))
        val workW = (srcW * scale).roundToInt().coerceAtLeast(64)
        val workH = (srcH * scale).roundToInt().coerceAtLeast(64)
        val resized = if (workW != srcW || workH != srcH) {
            Bitmap.createScaledBitmap(bitmap, workW, workH, true)
        } else {
            bitmap
        }
        val pixels = IntArray(workW * workH)
        resized.getPixels(pixels, 0, workW, 0, 0, workW, workH)
        // Only the temporary scaled copy is recycled; the caller's bitmap is left as it was.
        if (resized !== bitmap) resized.recycle()
        val luma = IntArray(workW * workH)
        val chromaU = IntArray(workW * workH)
        val chromaV = IntArray(workW * workH)
        for (i in pixels.indices) {
            val color = pixels[i]
            val r = (color shr 16) and 0xFF
            val g = (color shr 8) and 0xFF
            val b = color and 0xFF
            // Integer luma with 0.299/0.587/0.114 weights, always within 0..255.
            luma[i] = (r * 299 + g * 587 + b * 114) / 1000
            // Chroma is half of B-Y and R-Y offset by 128 and clamped to a byte: pure red
            // (255,0,0) gives luma 76, U = (-76 shr 1) + 128 = 90 and V = (179 shr 1) + 128 = 217.
            chromaU[i] = (((b - luma[i]) shr 1) + 128).coerceIn(0, 255)
            chromaV[i] = (((r - luma[i]) shr 1) + 128).coerceIn(0, 255)
        }
        // The bitmap's own size is passed as the upright size because no rotation is applied on
        // this path.
        return analyzeFrameChannels(
            luma,
            chromaU,
            chromaV,
            workW,
            workH,
            srcW,
            srcH,
            mode,
            isAutoCaptureEnabled,
            currentTimeMs,
        )
    }

    /** Luma-only entry point: runs the full pipeline without chroma channels. */
    internal fun analyzeGrayscaleLuma(
        luma: IntArray,
        width: Int,
        height: Int,
        uprightWidth: Int = width,
        uprightHeight: Int = height,
        mode: CaptureMode = CaptureMode.DOCUMENT,
        isAutoCaptureEnabled: Boolean = true,
        currentTimeMs: Long = System.currentTimeMillis(),
    ): DetectionResult {
        // With both chroma arrays null, gradients come from luma only and the border-colour pass
        // uses its luma-only rule.
        return analyzeFrameChannels(
            luma,
            null,
            null,
            width,
            height,
            uprightWidth,
            uprightHeight,
            mode,
            isAutoCaptureEnabled,
            currentTimeMs,
        )
    }

    /**
     * Per-frame core: detect a raw quad, reject one-frame jumps, smooth or hold the displayed
     * quad, work out capture readiness, then feed the stabilizer. It reads and writes
     * smoothedQuad, pendingQuad and droppedDetectionFrames, so frames must arrive one at a time
     * and in order; luma and chroma must each hold w*h values.
     */
    internal fun analyzeFrameChannels(
        luma: IntArray,
        chromaU: IntArray?,
        chromaV: IntArray?,
        w: Int,
        h: Int,
        uprightWidth: Int = w,
        uprightHeight: Int = h,
        mode: CaptureMode = CaptureMode.DOCUMENT,
        isAutoCaptureEnabled: Boolean = true,
        currentTimeMs: Long = System.currentTimeMillis(),
        batchGate: BatchPageGate? = null,
        captureDelayMs: Long = 1000L,
        focusReady: Boolean = true,
    ): DetectionResult {
        // Timestamp taken before detection so processingMs covers detection, smoothing, the batch
        // gate and the stabilizer update.
        var phaseNs = System.nanoTime()
        val defaultQuad = Quadrilateral.guideForMode(mode)
        // Detection runs before any state update, so it sees the previous frame's smoothedQuad as
        // its temporal hint.
        val raw = detectBestDocumentQuad(luma, chromaU, chromaV, w, h, mode)

        // Reacquisition spike rejection: when we are already tracking and a new
        // detection jumps far from the smoothed quad, hold on for one frame.
        val rejectSpike =
            raw != null && smoothedQuad != null &&
                smoothedQuad!!.maxCornerDriftRatio(raw) > 0.10f &&
                pendingQuad?.maxCornerDriftRatio(raw)?.let { it < 0.07f } != true
        // A spike needs a corner drift above 0.10 from the smoothed quad and no pending quad
        // within 0.07 of it. A jump of 0.15 is held here for one frame; if the next raw lands
        // within 0.07 of it, it is accepted. A null raw or any accepted detection clears the
        // pending quad.
        pendingQuad = when {
            raw == null -> raw
            rejectSpike -> raw
            else -> null
        }
        // A rejected spike is treated exactly like a missed frame from here on, including the drop
        // counter and the stabilizer input.
        val effectiveRaw = if (rejectSpike) null else raw
        val hasFreshDetection = effectiveRaw != null

        // A fresh detection resets the drop counter and updates the smoothed quad; otherwise the
        // last smoothed quad is held for a few frames.
        val displayQuad = if (effectiveRaw != null) {
            droppedDetectionFrames = 0
            // The raw quad is clamped with 0.015..0.985 bounds before smoothing; the unclamped raw
            // is still used for the edge-of-frame test below.
            val clamped = effectiveRaw.clamped(0.015f, 0.985f, 0.015f, 0.985f)
            smoothedQuad = smoothedQuad?.let { prev ->
                val drift = prev.maxCornerDriftRatio(clamped)
                // Large moves (drift above 0.12) blend with weight 0.55 to catch up quickly; small
                // moves use smoothingAlpha, 0.22 by default, to damp jitter. The first detection
                // is taken as is.
                val alpha = if (drift > 0.12f) 0.55f else smoothingAlpha
                prev.lerp(clamped, alpha)
            } ?: clamped
            smoothedQuad!!
        } else {
            // The 7th consecutive miss with the default hold of 6 clears the smoothed quad and
            // switches the display to the guide quad.
            droppedDetectionFrames++
            if (smoothedQuad != null && droppedDetectionFrames <= maxDroppedHoldFrames) {
                smoothedQuad!!
            } else {
                smoothedQuad = null
                defaultQuad
            }
        }

        // Overlay stays hidden until a page is actually found.
        val overlayVisible = hasFreshDetection || smoothedQuad != null

        // Readiness stays null when nothing blocks capture. The batch gate is asked first and gets
        // the display quad only on a fresh detection; SAME_PAGE wins over EDGE_OF_FRAME, which
        // fires when any unclamped raw corner lies within 0.015 of a frame border.
        var readiness: CaptureReadiness? = null
        if (batchGate != null &&
            !batchGate.canCapture(
                luma,
                w,
                h,
                if (hasFreshDetection) displayQuad else null,
                currentTimeMs,
            )
        ) {
            readiness = CaptureReadiness.SAME_PAGE
        } else if (effectiveRaw?.let { q -> q.points.any { it.x < 0.015f || it.x > 0.985f || it.y < 0.015f || it.y > 0.985f } } == true) {
            readiness = CaptureReadiness.EDGE_OF_FRAME
        }
        // The stabilizer gets the raw, unsmoothed detection, so its drift and IoU measure the
        // detector output rather than the display smoothing.
        val stable = stabilizer.update(
            if (hasFreshDetection) effectiveRaw else null,
            hasFreshDetection,
            isAutoCaptureEnabled,
            currentTimeMs,
            captureDelayMs,
            readiness,
            focusReady,
        )
        phaseNs = System.nanoTime() - phaseNs
        // The returned readiness is the stabilizer's, not the local value passed into it.
        return DetectionResult(
            quad = displayQuad,
            isDocumentDetected = overlayVisible,
            stabilizerState = stable.state,
            isStable = stable.state == StabilizerState.CAPTURING,
            stableProgress = stable.progress,
            shouldTriggerCapture = stable.shouldTriggerCapture,
            cornerDrift = stable.cornerDrift,
            iou = stable.iou,
            uprightWidth = uprightWidth,
            uprightHeight = uprightHeight,
            processingMs = phaseNs / 1_000_000f,
            readiness = stable.readiness,
        )
    }

    /**
     * Cards may be smaller: with the default 0.085 the floor drops to 0.065. Whiteboards must
     * cover at least 0.16 of the frame; other modes use minAreaRatio as given.
     */
    private fun effectiveMinArea(mode: CaptureMode): Float = when (mode) {
        CaptureMode.ID_CARD, CaptureMode.BUSINESS_CARD -> minOf(minAreaRatio, 0.065f)
        CaptureMode.WHITEBOARD -> maxOf(minAreaRatio, 0.16f)
        else -> minAreaRatio
    }

    /**
     * Builds several foreground masks and edge maps from one frame, lets each pass add scored
     * quads to one shared list, then picks a single non-nested best quad and optionally refines
     * it. Returns null when no candidate scores at least MIN_CANDIDATE_SCORE.
     */
    private fun detectBestDocumentQuad(
        gray: IntArray,
        chromaU: IntArray?,
        chromaV: IntArray?,
        w: Int,
        h: Int,
        mode: CaptureMode,
    ): Quadrilateral? {
        // From the public entry points the work size is always at least 64, so this only stops
        // direct callers passing smaller grids.
        if (w < 64 || h < 64) return null
        val minAreaRatioForMode = effectiveMinArea(mode)

        // smallBlur drives gradients and the contrast checks in scoring; largeBlur feeds the
        // morphology that produces the region masks.
        val smallBlur = gaussianBlur3x3(gray, w, h)
        val largeBlur = gaussianBlur5x5(gray, w, h)
        // Closing (max then min) fills thin dark marks such as text on a bright page; opening (min
        // then max) removes thin bright marks, which suits dark cards.
        val closed = morphClose5x5(largeBlur, w, h)
        val opened = morphOpen5x5(largeBlur, w, h)
        val sobelGray = computeSobel(smallBlur, w, h)
        // Per pixel the strongest of luma and chroma gradients wins, with chroma weighted by 1.5:
        // luma 20 against U 16 gives uScore 24, so the U gradient is kept. On ties U wins over V,
        // and both win over luma.
        val dominantGradients = if (chromaU != null && chromaV != null) {
            val uSmallBlur = gaussianBlur3x3(chromaU, w, h)
            val vSmallBlur = gaussianBlur3x3(chromaV, w, h)
            val uSobel = computeSobel(uSmallBlur, w, h)
            val vSobel = computeSobel(vSmallBlur, w, h)
            Triple(
                IntArray(w * h),
                IntArray(w * h),
                IntArray(w * h),
            ).also { (mag, dx, dy) ->
                for (i in mag.indices) {
                    val lumaScore = sobelGray.mag[i]
                    val uScore = (uSobel.mag[i] * 3) shr 1
                    val vScore = (vSobel.mag[i] * 3) shr 1
                    when {
                        uScore >= lumaScore && uScore >= vScore -> {
                            mag[i] = uScore
                            dx[i] = uSobel.gx[i]
                            dy[i] = uSobel.gy[i]
                        }
                        vScore >= lumaScore && vScore >= uScore -> {
                            mag[i] = vScore
                            dx[i] = vSobel.gx[i]
                            dy[i] = vSobel.gy[i]
                        }
                        else -> {
                            mag[i] = lumaScore
                            dx[i] = sobelGray.gx[i]
                            dy[i] = sobelGray.gy[i]
                        }
                    }
                }
            }
        } else {
            Triple(sobelGray.mag, sobelGray.gx, sobelGray.gy)
        }
        val mag = dominantGradients.first
        val dominantGx = dominantGradients.second
        val dominantGy = dominantGradients.third

        // All passes append to the same candidate list; visited and queue are shared scratch that
        // each collector clears or overwrites before use.
        val candidates = ArrayList<ScoredQuad>(16)
        val visited = BooleanArray(w * h)
        val queue = IntArray(w * h)

        // Primary: adaptive brightness threshold = page vs darker surrounding desk.
        val closedThreshold = computeOtsuThreshold(closed).coerceIn(35, 220)
        // Foreground is pixels at or above the global Otsu threshold of the closed image, clamped
        // to 35..220, which marks a bright page on a darker surface.
        val fgMask = BooleanArray(w * h) { i -> closed[i] >= closedThreshold }
        collectQuadsFromBinaryMask(
            fgMask, w, h, mag, dominantGx, dominantGy, smallBlur, mode, minAreaRatioForMode, maxAreaRatio,
            excludeFrameTouching = true,
            visited, queue, candidates,
        )
        // Card modes add an inverted pass in the same mask buffer: pixels below the Otsu threshold
        // of the opened image, for dark cards on light surfaces.
        if (mode == CaptureMode.ID_CARD || mode == CaptureMode.BUSINESS_CARD) {
            val openedThreshold = computeOtsuThreshold(opened).coerceIn(35, 220)
            for (i in fgMask.indices) fgMask[i] = opened[i] < openedThreshold
            collectQuadsFromBinaryMask(
                fgMask, w, h, mag, dominantGx, dominantGy, smallBlur, mode, minAreaRatioForMode, maxAreaRatio,
                excludeFrameTouching = true, visited, queue, candidates,
            )
        }
        // The border pass overwrites fgMask only when the frame border has one consistent colour;
        // otherwise the mask is left unused.
        if (collectBorderColorForegroundMask(smallBlur, chromaU, chromaV, w, h, fgMask)) {
            collectQuadsFromBinaryMask(
                fgMask, w, h, mag, dominantGx, dominantGy, smallBlur, mode, minAreaRatioForMode, maxAreaRatio,
                excludeFrameTouching = true, visited, queue, candidates,
            )
        }

        // Integral images give each pixel's local mean in constant time regardless of window size.
        val closedIntegral = buildIntegralImage(closed, w, h)
        val closedOpenedIntegral = buildIntegralImage(opened, w, h)
        // Window radius is a third of the shorter side, at least 18: a 150x200 grid gives 50, so
        // windows up to 101x101 clipped at the frame edges.
        val adaptiveRadius = (minOf(w, h) / 3).coerceAtLeast(18)
        val fallbackMask = BooleanArray(w * h)
        val openingOnlyFallbackMask = BooleanArray(w * h)
        for (y in 0 until h) {
            val y0 = (y - adaptiveRadius).coerceAtLeast(0)
            val y1 = (y + adaptiveRadius).coerceAtMost(h - 1)
            for (x in 0 until w) {
                val x0 = (x - adaptiveRadius).coerceAtLeast(0)
                val x1 = (x + adaptiveRadius).coerceAtMost(w - 1)
                // The divisor is the clipped window's own pixel count, so windows near the borders
                // still give true means.
                val localClosedMean = (queryIntegral(closedIntegral, w + 1, x0, y0, x1, y1) / ((x1 - x0 + 1) * (y1 - y0 + 1)).toLong()).toInt()
                val localOpenedMean = (queryIntegral(closedOpenedIntegral, w + 1, x0, y0, x1, y1) / ((x1 - x0 + 1) * (y1 - y0 + 1)).toLong()).toInt()
                val idx = y * w + x
                // Local masks: closed pixels more than 9 above their local mean (bright page) and
                // opened pixels more than 11 below it (dark card, used only for card modes).
                fallbackMask[idx] = closed[idx] > localClosedMean + 9
                openingOnlyFallbackMask[idx] = opened[idx] < localOpenedMean - 11
            }
        }
        collectQuadsFromBinaryMask(
            fallbackMask, w, h, mag, dominantGx, dominantGy, smallBlur, mode, minAreaRatioForMode, maxAreaRatio,
            excludeFrameTouching = true, visited, queue, candidates,
        )
        if (mode == CaptureMode.ID_CARD || mode == CaptureMode.BUSINESS_CARD) {
            collectQuadsFromBinaryMask(
                openingOnlyFallbackMask, w, h, mag, dominantGx, dominantGy, smallBlur, mode, minAreaRatioForMode,
                maxAreaRatio, excludeFrameTouching = true, visited, queue, candidates,
            )
        }

        // Secondary: edge-based blobs (fallback when surface colors are similar).
        val nms = nonMaximumSuppression(mag, dominantGx, dominantGy, w, h)
        // High threshold is the 86th percentile of non-zero suppressed magnitudes, clamped to
        // 14..44; the low one is 45% of it but at least 7, so high 30 gives low 13.
        val highThreshold = computePercentileThreshold(nms, 0.86f).coerceIn(14, 44)
        val lowThreshold = (highThreshold * 0.45f).toInt().coerceAtLeast(7)
        val edges = hysteresisThreshold(nms, w, h, lowThreshold, highThreshold)
        // Edge components are dilated by one pixel first so short gaps in a border still join one
        // component; the Hough pass uses the undilated edges.
        collectQuadsFromEdgeComponents(
            dilateBinaryMask3x3(edges, w, h), w, h, mag, dominantGx, dominantGy, smallBlur, mode,
            minAreaRatioForMode, maxAreaRatio, visited, queue, candidates,
        )
        collectQuadsFromHoughLines(edges, w, h, mag, dominantGx, dominantGy, smallBlur, mode, minAreaRatioForMode, maxAreaRatio, candidates)

        // The refined quad is re-scored with the selected quad's area as reference, so the
        // consistency check in scoring compares the two directly; a refined quad under
        // MIN_CANDIDATE_SCORE is dropped in favour of the selection.
        return selectBestNonNestedQuad(candidates, smoothedQuad)
            ?.let { selected ->
                val refined = PageEdgeRefinement.refine(selected, w, h, dominantGx, dominantGy)
                if (refined == selected) {
                    selected
                } else {
                    val refinedScore = scoreCandidate(
                        refined,
                        selected.computeArea(),
                        mag,
                        dominantGx,
                        dominantGy,
                        smallBlur,
                        w,
                        h,
                        mode,
                    )
                    if (refinedScore >= MIN_CANDIDATE_SCORE) {
                        refined
                    } else {
                        selected
                    }
                }
            }
    }

    /**
     * Samples the four frame borders; when they agree on a background color, marks
     * pixels that differ from it in [outMask]. Returns false when the border is too varied.
     */
    private fun collectBorderColorForegroundMask(
        gray: IntArray,
        chromaU: IntArray?,
        chromaV: IntArray?,
        w: Int,
        h: Int,
        outMask: BooleanArray,
    ): Boolean {
        // Frames under 16 pixels on a side skip this pass entirely.
        if (w < 16 || h < 16) return false
        // 6 samples per edge on the four border strips.
        val samples = 6
        // 24 sample points, six per border strip, inset two pixels: for w = 150, t = (s + 0.5)/6
        // gives x = 2 + t*146, so the first sample sits at x = 14.
        val sx = IntArray(samples * 4)
        val sy = IntArray(samples * 4)
        var k = 0
        for (s in 0 until samples) {
            val t = (s + 0.5f) / samples
            val x = 2 + (t * (w - 4)).toInt()
            sx[k] = x; sy[k] = 2; k++
            sx[k] = x; sy[k] = h - 3; k++
        }
        for (s in 0 until samples) {
            val t = (s + 0.5f) / samples
            val y = 2 + (t * (h - 4)).toInt()
            sx[k] = 2; sy[k] = y; k++
            sx[k] = w - 3; sy[k] = y; k++
        }

        val lumaSamples = IntArray(samples * 4) { gray[sy[it] * w + sx[it]] }
        lumaSamples.sort()
        // Median of the 24 sorted samples is element 12.
        val lumaMedian = lumaSamples[lumaSamples.size / 2]
        // Index 16 of the sorted deviations is the 17th smallest, so the check below needs at
        // least 17 of the 24 samples within 22 of the median luma.
        val lumaDev = IntArray(samples * 4) { kotlin.math.abs(lumaSamples[it] - lumaMedian) }
        lumaDev.sort()
        // Most border samples must stay close to the median; a varied border skips this pass.
        val lumaBg = lumaDev[16] <= 22
        if (!lumaBg) return false

        if (chromaU != null && chromaV != null) {
            val uSamples = IntArray(samples * 4) { chromaU[sy[it] * w + sx[it]] }
            uSamples.sort()
            val vSamples = IntArray(samples * 4) { chromaV[sy[it] * w + sx[it]] }
            vSamples.sort()
            val uMedian = uSamples[uSamples.size / 2]
            val vMedian = vSamples[vSamples.size / 2]
            val uDev = IntArray(samples * 4) { kotlin.math.abs(uSamples[it] - uMedian) }
            uDev.sort()
            val vDev = IntArray(samples * 4) { kotlin.math.abs(vSamples[it] - vMedian) }
            vDev.sort()
            // Both chroma channels must agree the same way: 17 of 24 samples within 14 of their
            // medians.
            val chromaBg = uDev[16] <= 14 && vDev[16] <= 14
            if (!chromaBg) return false
            for (i in 0 until w * h) {
                // Distance from the background colour with chroma doubled: luma off by 10, U by 8
                // and V by 7 gives 10 + 2*15 = 40, which just counts as foreground.
                val score = kotlin.math.abs(gray[i] - lumaMedian) +
                    ((kotlin.math.abs(chromaU[i] - uMedian) + kotlin.math.abs(chromaV[i] - vMedian)) shl 1)
                outMask[i] = score >= 40
            }
        } else {
            // Without chroma a pixel is foreground when its luma is at least 32 away from the
            // border median.
            for (i in 0 until w * h) outMask[i] = kotlin.math.abs(gray[i] - lumaMedian) >= 32
        }
        return true
    }

    /**
     * Picks the highest-scoring candidate that is not mostly inside a larger, comparably scored
     * candidate, with a bonus for overlap with the previous smoothed quad.
     */
    private fun selectBestNonNestedQuad(
        candidates: List<ScoredQuad>,
        previousQuad: Quadrilateral? = null,
    ): Quadrilateral? {
        if (candidates.isEmpty()) return null
        if (candidates.size == 1) return candidates[0].quad

        // Nesting test: the outer quad is enlarged by 8% about its corner average; the inner
        // counts as nested when at least three of its corners and its own centre fall inside.
        fun isMostlyInside(inner: Quadrilateral, outer: Quadrilateral): Boolean {
            val scale = 1.08f
            val cx = outer.points.sumOf { it.x.toDouble() }.toFloat() * 0.25f
            val cy = outer.points.sumOf { it.y.toDouble() }.toFloat() * 0.25f
            val expanded = outer.points.map { p ->
                ScanPoint(
                    ((p.x - cx) * scale) + cx,
                    ((p.y - cy) * scale) + cy,
                )
            }
            var inside = 0
            for (p in inner.points) if (isPointInConvexPoly(expanded, p)) inside++
            // Allow tiny perspective noise but reject real nesting.
            val center = ScanPoint(
                inner.points.sumOf { it.x.toDouble() }.toFloat() * 0.25f,
                inner.points.sumOf { it.y.toDouble() }.toFloat() * 0.25f,
            )
            return inside >= 3 && isPointInConvexPoly(expanded, center)
        }

        // Areas are computed once because the pairwise loop below reads each of them many times.
        val areas = FloatArray(candidates.size) { candidates[it].quad.computeArea() }
        var bestIdx = -1
        var bestScore = -1f
        for (i in candidates.indices) {
            val ci = candidates[i]
            val ai = areas[i]
            var dominated = false
            for (j in candidates.indices) {
                if (i == j) continue
                val cj = candidates[j]
                // A candidate can only be suppressed by one scoring at least 0.58, more than 8%
                // larger and not more than 0.18 below it: an inner 0.80 at area 0.30 loses to an
                // outer 0.65 at area 0.50 that contains it.
                if (cj.score < 0.58f) continue
                val aj = areas[j]
                if (aj <= ai * 1.08f || cj.score < ci.score - 0.18f) continue
                if (isMostlyInside(ci.quad, cj.quad)) {
                    dominated = true
                    break
                }
            }
            if (dominated) continue
            // Overlap with the previous quad adds 0.14 times the IoU once IoU reaches 0.7; IoU 0.9
            // adds 0.126.
            val temporalBonus = previousQuad?.let {
                val iou = ci.quad.intersectionOverUnion(it)
                if (iou >= 0.7f) 0.14f * iou else 0f
            } ?: 0f
            val effective = ci.score + temporalBonus
            if (effective > bestScore) {
                bestScore = effective
                bestIdx = i
            }
        }
        // If every candidate was suppressed, the top raw score is used instead.
        return if (bestIdx >= 0) candidates[bestIdx].quad else candidates.maxByOrNull { it.score }?.quad
    }

    /**
     * A point is inside when every edge's cross product has the same sign, so either corner
     * winding works; values within 1e-6 of zero are ignored, so points on an edge count as inside.
     */
    private fun isPointInConvexPoly(poly: List<ScanPoint>, p: ScanPoint): Boolean {
        var sign = 0
        for (i in poly.indices) {
            val c = poly[i]
            val n = poly[(i + 1) % poly.size]
            val cross = (n.x - c.x) * (p.y - c.y) - (n.y - c.y) * (p.x - c.x)
            if (cross > 1e-6f) {
                if (sign < 0) return false
                sign = 1
            } else if (cross < -1e-6f) {
                if (sign > 0) return false
                sign = -1
            }
        }
        return true
    }

    /**
     * Flood-fills 4-connected regions of the mask, collects their boundary pixels, and turns each
     * region that passes the size and frame-contact checks into a four-corner candidate through
     * its convex hull.
     */
    private fun collectQuadsFromBinaryMask(
        mask: BooleanArray,
        w: Int,
        h: Int,
        mag: IntArray,
        dominantGx: IntArray,
        dominantGy: IntArray,
        blurred: IntArray,
        mode: CaptureMode,
        modeMinAreaRatio: Float,
        modeMaxAreaRatio: Float,
        excludeFrameTouching: Boolean,
        visited: BooleanArray,
        queue: IntArray,
        out: MutableList<ScoredQuad>,
    ) {
        val imageArea = w * h
        // Pixel-count bounds: the minimum is 70% of the mode area ratio, at least 120 pixels; a
        // 150x200 grid at 0.085 needs 1785 pixels.
        val minArea = (imageArea * modeMinAreaRatio * 0.7f).toInt().coerceAtLeast(120)
        val maxArea = (imageArea * modeMaxAreaRatio).toInt()
        // visited is shared with the other collectors, so it must be cleared before each run.
        visited.fill(false)
        val dr = intArrayOf(-1, 1, 0, 0)
        val dc = intArrayOf(0, 0, -1, 1)
        // Flood-fill seeds are taken on a 2px grid with a two-pixel inset.
        for (sy in 2 until h - 2 step 2) {
            for (sx in 2 until w - 2 step 2) {
                val idx = sy * w + sx
                // A seed is skipped when it is background or already belongs to a filled region,
                // so each region is traced once.
                if (!mask[idx] || visited[idx]) continue
                var head = 0
                var tail = 0
                // The queue holds w*h entries, enough because each pixel is marked visited before
                // it is enqueued and so enters at most once.
                queue[tail++] = idx
                visited[idx] = true
                val boundaryPoints = ArrayList<ScanPoint>(256)
                var area = 0
                var edgeTouches = 0
                while (head < tail) {
                    val cur = queue[head++]
                    area++
                    val y = cur / w
                    val x = cur % w
                    // Counts region pixels within two pixels of the frame; regions spilling past
                    // the image border are rejected below.
                    if (x <= 1 || x >= w - 2 || y <= 1 || y >= h - 2) edgeTouches++
                    var isBoundary = false
                    for (d in 0..3) {
                        val ny = y + dr[d]
                        val nx = x + dc[d]
                        if (ny !in 0 until h || nx !in 0 until w) {
                            isBoundary = true
                            continue
                        }
                        val nidx = ny * w + nx
                        if (!mask[nidx]) {
                            isBoundary = true
                        } else if (!visited[nidx]) {
                            visited[nidx] = true
                            queue[tail++] = nidx
                        }
                    }
                    // Boundary pixels are those with any 4-neighbour outside the mask or the
                    // frame; only they go into the hull.
                    if (isBoundary) boundaryPoints.add(ScanPoint(x.toFloat(), y.toFloat()))
                }
                if (area < minArea || area > maxArea) continue
                // Rejects regions with more than (w + h)/6 border-touching pixels: 58 for a
                // 150x200 grid.
                if (excludeFrameTouching && edgeTouches > (w + h) / 6) continue
                if (boundaryPoints.size < 16) continue
                val hull = convexHull(boundaryPoints)
                if (hull.size < 4) continue
                val hullArea = polygonArea(hull)
                val hullRatio = hullArea / imageArea
                // Hull area as a fraction of the image must already lie within the mode's area
                // range before corner reduction.
                if (hullRatio !in modeMinAreaRatio..modeMaxAreaRatio) continue
                val approxHull = approximateToFourCorners(hull) ?: continue
                // Corners are divided by the work size, giving 0..1 coordinates independent of
                // resolution.
                val normalized = approxHull.map { p -> ScanPoint(p.x / w, p.y / h) }
                val ordered = Quadrilateral.orderCorners(normalized)
                if (!ordered.isConvex()) continue
                val area4 = ordered.computeArea()
                if (area4 !in modeMinAreaRatio..modeMaxAreaRatio) continue
                // The hull ratio is the reference area, so scoring rejects a four-corner fit that
                // loses more than 28% of the hull area.
                val score = scoreCandidate(ordered, hullRatio, mag, dominantGx, dominantGy, blurred, w, h, mode)
                if (score >= MIN_CANDIDATE_SCORE) out.add(ScoredQuad(ordered, score))
            }
        }
    }

    /**
     * Traces 8-connected edge components, bounded by the frame interior, and fits a four-corner
     * candidate to the convex hull of each large enough component.
     */
    private fun collectQuadsFromEdgeComponents(
        edges: BooleanArray,
        w: Int,
        h: Int,
        mag: IntArray,
        dominantGx: IntArray,
        dominantGy: IntArray,
        blurred: IntArray,
        mode: CaptureMode,
        modeMinAreaRatio: Float,
        modeMaxAreaRatio: Float,
        visited: BooleanArray,
        queue: IntArray,
        out: MutableList<ScoredQuad>,
    ) {
        val imageArea = (w * h).toFloat()
        visited.fill(false)
        // A component needs at least max(32, 45% of the shorter side) pixels: 67 for a 150x200
        // grid.
        val minComponentSize = maxOf(32, (minOf(w, h) * 0.45f).toInt())
        for (y in 2 until h - 2) {
            for (x in 2 until w - 2) {
                val idx = y * w + x
                if (!edges[idx] || visited[idx]) continue
                var head = 0
                var tail = 0
                queue[tail++] = idx
                visited[idx] = true
                val comp = ArrayList<ScanPoint>(256)
                var minX = x
                var maxX = x
                var minY = y
                var maxY = y
                while (head < tail) {
                    val cur = queue[head++]
                    val cy = cur / w
                    val cx = cur % w
                    if (cx < minX) minX = cx
                    if (cx > maxX) maxX = cx
                    if (cy < minY) minY = cy
                    if (cy > maxY) maxY = cy
                    comp.add(ScanPoint(cx.toFloat(), cy.toFloat()))
                    for (dy in -1..1) {
                        val ny = cy + dy
                        if (ny !in 1 until h - 1) continue
                        for (dx in -1..1) {
                            if (dx == 0 && dy == 0) continue
                            val nx = cx + dx
                            if (nx !in 1 until w - 1) continue
                            val nidx = ny * w + nx
                            if (!edges[nidx] || visited[nidx]) continue
                            visited[nidx] = true
                            queue[tail++] = nidx
                        }
                    }
                }
                if (comp.size < minComponentSize) continue
                // The bounding-box area is a cheap pre-filter before the hull is built.
                val bboxArea = ((maxX - minX + 1) * (maxY - minY + 1)) / imageArea
                if (bboxArea < modeMinAreaRatio) continue

                val hull = convexHull(comp)
                if (hull.size < 4) continue
                val hullArea = polygonArea(hull) / imageArea
                if (hullArea !in modeMinAreaRatio..modeMaxAreaRatio) continue
                val approxHull = approximateToFourCorners(hull) ?: continue
                val normalized = approxHull.map { p -> ScanPoint(p.x / w, p.y / h) }
                val ordered = Quadrilateral.orderCorners(normalized)
                if (!ordered.isConvex()) continue
                val area = ordered.computeArea()
                if (area !in modeMinAreaRatio..modeMaxAreaRatio) continue
                val score = scoreCandidate(ordered, hullArea, mag, dominantGx, dominantGy, blurred, w, h, mode)
                if (score >= MIN_CANDIDATE_SCORE) out.add(ScoredQuad(ordered, score))
            }
        }
    }

    /** Hough line voting on edge pixels; pairs of roughly parallel lines form quad candidates. */
    private fun collectQuadsFromHoughLines(
        edges: BooleanArray,
        w: Int,
        h: Int,
        mag: IntArray,
        dominantGx: IntArray,
        dominantGy: IntArray,
        blurred: IntArray,
        mode: CaptureMode,
        modeMinAreaRatio: Float,
        modeMaxAreaRatio: Float,
        out: MutableList<ScoredQuad>,
    ) {
        // Caps the points that vote; longer lists are subsampled with a fixed stride.
        val maxEdgePixels = 2400
        val pts = ArrayList<Int>(2048)
        for (y in 2 until h - 2) {
            val row = y * w
            for (x in 2 until w - 2) {
                // Each point is packed as (y shl 16) or x, so x must stay below 65536.
                if (edges[row + x]) pts.add((y shl 16) or x)
            }
        }
        if (pts.size < 40) return
        // Stride is the integer ratio to the cap: 5000 edge pixels give step 2 and about 2500
        // voters.
        val step = if (pts.size > maxEdgePixels) pts.size / maxEdgePixels else 1

        // maxRho is the diagonal plus two: 150x200 gives 250 + 2 = 252, so 253 rho bins offset by
        // 126; rho is halved into 2-pixel bins so signed values fit.
        val maxRho = floorSqrtPlusTwo(w * w + h * h)
        val rhoBins = maxRho + 1
        // 90 bins of 2 degrees cover 0..178 degrees; a line at theta + 180 equals one at theta
        // with negated rho.
        val thetaBins = 90
        val rhoOffset = maxRho / 2
        val cosLut = FloatArray(thetaBins)
        val sinLut = FloatArray(thetaBins)
        for (t in 0 until thetaBins) {
            val theta = Math.toRadians(t.toDouble() * 2.0).toFloat()
            cosLut[t] = cos(theta)
            sinLut[t] = sin(theta)
        }
        val votes = IntArray(thetaBins * rhoBins)
        var i = 0
        while (i < pts.size) {
            val p = pts[i]
            val x = p and 0xFFFF
            val y = p ushr 16
            val idx = y * w + x
            // Gradient angle in 2-degree bins.
            val baseTheta = (atan2(dominantGy[idx].toFloat(), dominantGx[idx].toFloat()) * 28.647888f).roundToInt()
            // baseTheta converts the gradient angle to 2-degree bins (57.2958/2 per radian); each
            // pixel votes in the 11 bins within 10 degrees of it, and floorMod wraps negative bins
            // into 0..89.
            for (off in -5..5) {
                val t = Math.floorMod(baseTheta + off, thetaBins)
                val rho = x * cosLut[t] + y * sinLut[t]
                // Half-pixel scaling and the offset move rho into the bin range; anything still
                // outside is skipped rather than clamped.
                val binRho = (rho * 0.5f).roundToInt() + rhoOffset
                if (binRho !in 0 until rhoBins) continue
                votes[t * rhoBins + binRho]++
            }
            i += step
        }

        // Vote floor is max(12, shorter side / 14), divided by the stride so subsampling does not
        // hide lines: 150 wide with step 2 gives 6.
        val minVotes = (maxOf(12, minOf(w, h) / 14) / step)
        val peaks = ArrayList<HoughLine>(48)
        for (t in 0 until thetaBins) {
            val tOff = t * rhoBins
            for (r in 1 until rhoBins - 1) {
                val v = votes[tOff + r]
                // Peaks are local maxima along rho only at a fixed angle; ties with a neighbour
                // still count.
                if (v < minVotes || v < votes[tOff + r - 1] || v < votes[tOff + r + 1]) continue
                // Peaks store rho back in pixels (bin times 2) and theta both in radians and in
                // whole even degrees.
                peaks.add(HoughLine(Math.toRadians((t * 2).toDouble()).toFloat(), (r - rhoOffset) * 2f, v, t * 2))
            }
        }
        if (peaks.size < 4) return
        peaks.sortByDescending { it.votes }

        val deduped = ArrayList<HoughLine>(12)
        // Strongest lines first; a line is dropped when a kept one has nearly the same angle
        // (under 10 degrees) and rho (under 16 pixels), or is the same line in its wrapped form
        // with opposite rho.
        linePick@ for (cand in peaks) {
            for (kept in deduped) {
                val d = minAngleDiffDeg(cand.thetaDeg, kept.thetaDeg)
                if (d < 10 && kotlin.math.abs(cand.rho - kept.rho) < 16f) continue@linePick
                if (kotlin.math.abs(cand.thetaDeg - kept.thetaDeg) > 168 && kotlin.math.abs(cand.rho + kept.rho) < 16f) continue@linePick
            }
            deduped.add(cand)
            // At most 12 lines survive, which keeps the four-line search below small.
            if (deduped.size >= 12) break
        }
        if (deduped.size < 4) return

        // Document and book modes accept looser parallel pairs (34 degrees) and a smaller crossing
        // angle between the pairs (45 degrees) than other modes (22 and 62).
        val parallelTolDeg = if (mode == CaptureMode.DOCUMENT || mode == CaptureMode.BOOK) 34 else 22
        val perpTolDeg = if (mode == CaptureMode.DOCUMENT || mode == CaptureMode.BOOK) 45 else 62
        // Parallel lines must be at least 11% of the shorter side apart: 16.5 pixels for a
        // 150-pixel side.
        val minRhoSep = minOf(w, h) * 0.11f

        // Tries every pair of roughly parallel lines against every other such pair; with at most
        // 12 lines this stays within a few thousand combinations.
        for (a in deduped.indices) {
            for (b in a + 1 until deduped.size) {
                val l0 = deduped[a]
                val l1 = deduped[b]
                if (!areRoughlyParallel(l0, l1, parallelTolDeg, minRhoSep)) continue
                for (c in deduped.indices) {
                    if (c == a || c == b) continue
                    for (d in c + 1 until deduped.size) {
                        if (d == a || d == b) continue
                        val l2 = deduped[c]
                        val l3 = deduped[d]
                        if (!areRoughlyParallel(l2, l3, parallelTolDeg, minRhoSep)) continue
                        // The two pairs must cross at no less than perpTolDeg, so near-parallel
                        // pairs cannot form a quad.
                        val d02 = minAngleDiffDeg(l0.thetaDeg, l2.thetaDeg)
                        if (d02 < perpTolDeg) continue
                        val p00 = intersectHoughLines(l0, l2) ?: continue
                        val p01 = intersectHoughLines(l0, l3) ?: continue
                        val p10 = intersectHoughLines(l1, l2) ?: continue
                        val p11 = intersectHoughLines(l1, l3) ?: continue
                        // Corners are listed around the quad, then reordered by orderCorners after
                        // normalization.
                        val ptsOrdered = listOf(p00, p01, p11, p10)
                        // Intersections outside the pixel frame discard the combination.
                        if (ptsOrdered.any { it.x !in 0f..w.toFloat() || it.y !in 0f..h.toFloat() }) continue
                        val normalized = ptsOrdered.map { ScanPoint(it.x / w, it.y / h) }
                        val ordered = Quadrilateral.orderCorners(normalized)
                        if (!ordered.isConvex()) continue
                        val area = ordered.computeArea()
                        if (area !in modeMinAreaRatio..modeMaxAreaRatio) continue
                        // The quad's own area is its reference, so the area-consistency factor is
                        // always 1 for Hough candidates.
                        val score = scoreCandidate(ordered, area, mag, dominantGx, dominantGy, blurred, w, h, mode)
                        if (score >= MIN_CANDIDATE_SCORE) out.add(ScoredQuad(ordered, score))
                    }
                }
            }
        }
    }

    /**
     * Parallel either directly or across the 180-degree wrap; in the wrapped case the separation
     * uses a.rho + b.rho because one line's rho is negated: 2 degrees at rho 40 against 178
     * degrees at rho -100 gives supplement 4 and separation 60.
     */
    private fun areRoughlyParallel(a: HoughLine, b: HoughLine, maxDegDiff: Int, minRhoSep: Float): Boolean {
        val da = kotlin.math.abs(a.thetaDeg - b.thetaDeg)
        if (da <= maxDegDiff) return kotlin.math.abs(a.rho - b.rho) >= minRhoSep
        val supplement = 180 - da
        return supplement <= maxDegDiff && kotlin.math.abs(a.rho + b.rho) >= minRhoSep
    }

    /**
     * Smallest difference between two line angles on a 180-degree circle: 170 and 4 give 166,
     * folded to 14.
     */
    private fun minAngleDiffDeg(aDeg: Int, bDeg: Int): Int {
        val d = kotlin.math.abs(aDeg - bDeg) % 180
        return minOf(d, 180 - d)
    }

    /**
     * Solves x cos(theta) + y sin(theta) = rho for both lines by Cramer's rule; det is sin of the
     * angle between them, so |det| under 0.25 (about 14.5 degrees from parallel) returns null.
     */
    private fun intersectHoughLines(a: HoughLine, b: HoughLine): ScanPoint? {
        val a0 = cos(a.thetaRad)
        val a1 = sin(a.thetaRad)
        val b0 = cos(b.thetaRad)
        val b1 = sin(b.thetaRad)
        val det = a0 * b1 - a1 * b0
        if (kotlin.math.abs(det) < 0.25f) return null
        val x = (a.rho * b1 - b.rho * a1) / det
        val y = (-a.rho * b0 + b.rho * a0) / det
        return ScanPoint(x, y)
    }

    private fun floorSqrtPlusTwo(v: Int): Int {
        val s = kotlin.math.sqrt(v.toDouble()).toInt()
        return s + 2
    }

    /**
     * Returns -1 for any hard rejection (edge-hugging sides, short or lopsided sides, poor
     * parallelism, area mismatch, sharp corners, weak or inconsistent edge support); otherwise a
     * weighted sum that can exceed 1 and is compared against MIN_CANDIDATE_SCORE.
     */
    private fun scoreCandidate(
        quad: Quadrilateral,
        refAreaRatio: Float,
        mag: IntArray,
        dominantGx: IntArray,
        dominantGy: IntArray,
        blurred: IntArray,
        w: Int,
        h: Int,
        mode: CaptureMode,
    ): Float {
        val area = quad.computeArea()
        if (area <= 0.0001f) return -1f

        val pts = quad.points
        // A side whose two corners both lie within 2.5% of the same frame border is taken to be
        // the frame itself, not the page.
        for (i in pts.indices) {
            val p1 = pts[i]
            val p2 = pts[(i + 1) % 4]
            val isTouchingEdge = (p1.x <= 0.025f && p2.x <= 0.025f) ||
                (p1.x >= 0.975f && p2.x >= 0.975f) ||
                (p1.y <= 0.025f && p2.y <= 0.025f) ||
                (p1.y >= 0.975f && p2.y >= 0.975f)
            if (isTouchingEdge) {
                return -1f
            }
        }

        val maxAspectRatio = if (mode == CaptureMode.DOCUMENT || mode == CaptureMode.BOOK) 2.6f else 1.85f
        val pxw = w.toFloat()
        val pxh = h.toFloat()
        // Side lengths are measured in work pixels so non-square grids do not distort the aspect
        // and angle tests.
        fun distPx(a: ScanPoint, b: ScanPoint) = hypot(((b.x - a.x) * pxw).toDouble(), ((b.y - a.y) * pxh).toDouble()).toFloat()
        val wTop = distPx(pts[0], pts[1])
        val wBot = distPx(pts[3], pts[2])
        val hLeft = distPx(pts[0], pts[3])
        val hRight = distPx(pts[1], pts[2])
        // Every side must be at least 12 pixels long.
        if (minOf(wTop, wBot) < 12f || minOf(hLeft, hRight) < 12f) return -1f
        // Opposite sides may differ by at most maxAspectRatio: top 100 and bottom 35 gives 2.86,
        // rejected even in document mode's 2.6 limit.
        if (maxOf(wTop, wBot) / minOf(wTop, wBot) > maxAspectRatio) return -1f
        if (maxOf(hLeft, hRight) / minOf(hLeft, hRight) > maxAspectRatio) return -1f

        // Cosine between two side vectors taken in the same direction (left to right, top to
        // bottom), so parallel sides give close to +1.
        fun parallelism(a0: ScanPoint, a1: ScanPoint, b0: ScanPoint, b1: ScanPoint): Float {
            val ax = (a1.x - a0.x) * pxw
            val ay = (a1.y - a0.y) * pxh
            val bx = (b1.x - b0.x) * pxw
            val by = (b1.y - b0.y) * pxh
            val na = hypot(ax.toDouble(), ay.toDouble()).toFloat()
            val nb = hypot(bx.toDouble(), by.toDouble()).toFloat()
            if (na <= 1e-3f || nb <= 1e-3f) return 0f
            return ((ax * bx) + (ay * by)) / (na * nb)
        }

        val parallelTopBottom = parallelism(pts[0], pts[1], pts[3], pts[2])
        val parallelLeftRight = parallelism(pts[0], pts[3], pts[1], pts[2])
        val minParallel = if (mode == CaptureMode.DOCUMENT || mode == CaptureMode.BOOK) 0.55f else 0.72f
        if (parallelTopBottom < minParallel || parallelLeftRight < minParallel) return -1f

        // Ratio of the smaller to the larger of the reference area and the quad area: hull 0.40
        // against quad 0.30 gives 0.75 and passes; a quad of 0.28 gives 0.70 and is rejected.
        val smallerArea = minOf(refAreaRatio, area)
        val largerArea = maxOf(refAreaRatio, area)
        val consistency = smallerArea / largerArea
        if (consistency < 0.72f) return -1f

        // Each corner's penalty is |cos| of its interior angle, so 90 degrees costs 0; the 0.78
        // limit allows about 39..141 degrees, the 0.56 limit about 56..124.
        var anglePenaltySum = 0f
        for (i in pts.indices) {
            val prev = pts[(i + 3) % 4]
            val curr = pts[i]
            val next = pts[(i + 1) % 4]
            val dot = cosineAngle(prev, curr, next, pxw, pxh)
            val anglePenalty = kotlin.math.abs(dot)
            val maxPenalty = if (mode == CaptureMode.DOCUMENT || mode == CaptureMode.BOOK) 0.78f else 0.56f
            if (anglePenalty > maxPenalty) return -1f
            anglePenaltySum += anglePenalty
        }
        // Angle score is one minus the mean corner penalty.
        val angleScore = (1f - anglePenaltySum / 4f).coerceIn(0f, 1f)
        // Aspect is folded to at least 1 whatever the orientation: width sum 200 over height sum
        // 320 gives 0.625, folded to 1.6.
        val averageAspect = ((wTop + wBot) / (hLeft + hRight)).coerceAtLeast(1f / ((wTop + wBot) / (hLeft + hRight)))
        val aspectScore = when (mode) {
            CaptureMode.ID_CARD, CaptureMode.BUSINESS_CARD -> if (averageAspect in 1.25f..2.15f) 1.0f else 0.30f
            CaptureMode.DOCUMENT, CaptureMode.BOOK -> if (averageAspect in 1.05f..2.2f) 1.0f else 0.45f
            else -> if (averageAspect in 1.0f..2.5f) 1.0f else 0.50f
        }

        // The corner average is the centre used to point the contrast samples inward.
        val cx = pts.sumOf { it.x.toDouble() }.toFloat() * 0.25f
        val cy = pts.sumOf { it.y.toDouble() }.toFloat() * 0.25f
        var edgeSum = 0f
        var edgeSamples = 0
        var edgeStrongHits = 0
        var edgeHits = 0
        var edgeBalanceHits = 0
        var minEdgeStrongRatio = 1f
        var insideSideHits = 0
        var outsideSideHits = 0
        // Each side is probed at 16 points between 10% and 90% of its length, skipping the
        // corners.
        for (i in pts.indices) {
            val a = pts[i]
            val b = pts[(i + 1) % 4]
            val ex = (b.x - a.x) * pxw
            val ey = (b.y - a.y) * pxh
            val len = hypot(ex.toDouble(), ey.toDouble()).toFloat().coerceAtLeast(1e-3f)
            val nx1 = -ey / len
            val ny1 = ex / len
            var strongHits = 0
            var strongPos = 0
            var strongNeg = 0
            var alignedHits = 0
            for (s in 0 until 16) {
                val t = 0.1f + (s.toFloat() / 15f) * 0.8f
                val px = (a.x + (b.x - a.x) * t) * pxw
                val py = (a.y + (b.y - a.y) * t) * pxh
                // Sample positions are clamped to 2..size-3 so the 3x3 search below stays inside
                // the arrays.
                val sx = px.roundToInt().coerceIn(2, w - 3)
                val sy = py.roundToInt().coerceIn(2, h - 3)
                var best = 0
                var bestAlong = 0f
                // Takes the strongest magnitude in the 3x3 neighbourhood whose gradient points
                // mostly across the side (|along| at least 60% of its length, roughly within 53
                // degrees of the normal); gradients under 1 are accepted as is.
                for (yy in -1..1) {
                    for (xx in -1..1) {
                        val idx = (sy + yy) * w + (sx + xx)
                        val m = mag[idx]
                        if (m <= best) continue
                        val gx = dominantGx[idx].toFloat()
                        val gy = dominantGy[idx].toFloat()
                        val gl = hypot(gx.toDouble(), gy.toDouble()).toFloat()
                        val along = gx * nx1 + gy * ny1
                        if (gl < 1f || kotlin.math.abs(along) >= gl * 0.6f) {
                            best = m
                            bestAlong = along
                        }
                    }
                }
                // A sample counts as strong at magnitude 18 or more; the sign of its across-side
                // component feeds the balance check.
                edgeSum += best.toFloat()
                edgeSamples++
                if (best >= 18) {
                    edgeStrongHits++
                    strongHits++
                    if (bestAlong > 0f) strongPos++ else if (bestAlong < 0f) strongNeg++
                }
                if (best >= 18) alignedHits++
            }
            // Count borders with broad strong-gradient support.
            if (alignedHits >= 8) edgeHits++
            val dominant = maxOf(strongPos, strongNeg)
            // A side is balanced when it has at least 4 strong samples and at least 68% of them
            // share one gradient sign: 7 of 10 gives 0.7 and passes.
            if (strongHits >= 4 && dominant.toFloat() / strongHits.toFloat() >= 0.68f) {
                edgeBalanceHits++
            }
            // Fraction of strong samples on this side; the weakest side's value is kept for the
            // border-support check.
            val borderSupport = alignedHits.toFloat() / 16f
            if (borderSupport < minEdgeStrongRatio) minEdgeStrongRatio = borderSupport

            // Mean brightness difference across the border along the inward normal:
            // a real border usually separates the page from desk/background.
            val edgeMidX = (a.x + b.x) * 0.5f
            val edgeMidY = (a.y + b.y) * 0.5f
            val towardCenter = hypot((cx - edgeMidX).toDouble(), (cy - edgeMidY).toDouble()).toFloat().coerceAtLeast(1e-4f)
            // Samples 5 pixels each way at 25%, 50% and 75% along the side, stepping toward the
            // corner average rather than along the exact normal.
            val secLen = 5f
            val ux = ((cx - edgeMidX) / towardCenter) * secLen
            val uy = ((cy - edgeMidY) / towardCenter) * secLen
            var contrastSum = 0
            for (s in 0 until 3) {
                val t = 0.25f + s * 0.25f
                val px = (a.x + (b.x - a.x) * t) * pxw
                val py = (a.y + (b.y - a.y) * t) * pxh
                val ix = (px + ux).roundToInt().coerceIn(0, w - 1)
                val iy = (py + uy).roundToInt().coerceIn(0, h - 1)
                val ox = (px - ux).roundToInt().coerceIn(0, w - 1)
                val oy = (py - uy).roundToInt().coerceIn(0, h - 1)
                val inVal = blurred[iy * w + ix]
                val outVal = blurred[oy * w + ox]
                contrastSum += inVal - outVal
            }
            // Integer mean of the three differences; 10 or more means the inside is brighter, -10
            // or less means it is darker.
            val meanContrast = contrastSum / 3
            if (meanContrast >= 10) insideSideHits++
            else if (meanContrast <= -10) outsideSideHits++
        }
        val meanEdgeStrength = if (edgeSamples > 0) (edgeSum / edgeSamples.toFloat()) else 0f
        val edgeStrongRatio = if (edgeSamples > 0) (edgeStrongHits.toFloat() / edgeSamples.toFloat()) else 0f
        // At least 58% of all 64 samples must be strong and at least 3 sides need 8 or more strong
        // samples.
        if (edgeStrongRatio < 0.58f || edgeHits < 3) return -1f
        val minBorderSupport = if (mode == CaptureMode.DOCUMENT || mode == CaptureMode.BOOK) 0.28f else 0.48f
        if (minEdgeStrongRatio < minBorderSupport) return -1f
        if (edgeBalanceHits < 3) return -1f
        // Mean strength 30 and strong ratio 0.8 give (0.5 * 0.45) + (0.8 * 0.55) = 0.665; the
        // first term is capped at 1.2 * 0.45.
        val edgeStrength = ((meanEdgeStrength / 60f).coerceIn(0f, 1.2f) * 0.45f) + (edgeStrongRatio * 0.55f)
        val agreeingSides = maxOf(insideSideHits, outsideSideHits)
        // When fewer than three sides agree on which side is brighter, the quad must make up for
        // it with stronger edges on every side and overall.
        if (agreeingSides < 3 && (minEdgeStrongRatio < 0.65f || edgeStrongRatio < 0.75f)) return -1f
        // Four sides agreeing on contrast adds 0.22; any fewer lowers the score, most for one or
        // none.
        val sideBoost = when {
            agreeingSides == 4 -> 0.22f
            agreeingSides == 3 -> -0.05f
            agreeingSides <= 1 -> -0.15f
            else -> -0.08f
        }
        // Consistency 0.9, angle score 0.9, edge strength 0.665, aspect score 1 and four agreeing
        // sides give 0.252 + 0.198 + 0.226 + 0.16 + 0.22, about 1.06.
        return consistency * 0.28f +
            angleScore * 0.22f +
            edgeStrength * 0.34f +
            aspectScore * 0.16f +
            sideBoost
    }

    /**
     * Cosine of the angle at p1 after scaling each axis; a degenerate corner returns 0, the same
     * as a right angle.
     */
    private fun cosineAngle(p0: ScanPoint, p1: ScanPoint, p2: ScanPoint, scaleX: Float = 1f, scaleY: Float = 1f): Float {
        val ax = (p0.x - p1.x) * scaleX
        val ay = (p0.y - p1.y) * scaleY
        val bx = (p2.x - p1.x) * scaleX
        val by = (p2.y - p1.y) * scaleY
        val dot = ax * bx + ay * by
        val na = (ax * ax + ay * ay)
        val nb = (bx * bx + by * by)
        val denom = kotlin.math.sqrt(na * nb)
        if (denom <= 1e-6f) return 0f
        return (dot / denom)
    }

    private data class ScoredQuad(
        val quad: Quadrilateral,
        val score: Float,
    )

    private data class SobelResult(
        val mag: IntArray,
        val gx: IntArray,
        val gy: IntArray,
    )

    /**
     * Separable [1, 2, 1]/4 blur with clamped edges; integer shifts truncate, so the output never
     * exceeds the input range.
     */
    private fun gaussianBlur3x3(src: IntArray, w: Int, h: Int): IntArray {
        val tmp = IntArray(w * h)
        val out = IntArray(w * h)
        for (y in 0 until h) {
            val row = y * w
            for (x in 0 until w) {
                val x0 = (x - 1).coerceAtLeast(0)
                val x1 = (x + 1).coerceAtMost(w - 1)
                tmp[row + x] = (src[row + x0] + (src[row + x] shl 1) + src[row + x1]) shr 2
            }
        }
        for (y in 0 until h) {
            val y0 = (y - 1).coerceAtLeast(0).times(w)
            val y1 = (y + 1).coerceAtMost(h - 1).times(w)
            val row = y * w
            for (x in 0 until w) {
                out[row + x] = (tmp[y0 + x] + (tmp[row + x] shl 1) + tmp[y1 + x]) shr 2
            }
        }
        return out
    }

    /**
     * Separable [1, 4, 6, 4, 1]/16 blur with the same edge clamping.
     */
    private fun gaussianBlur5x5(src: IntArray, w: Int, h: Int): IntArray {
        val tmp = IntArray(w * h)
        val out = IntArray(w * h)
        for (y in 0 until h) {
            val row = y * w
            for (x in 0 until w) {
                val x0 = (x - 2).coerceAtLeast(0)
                val x1 = (x - 1).coerceAtLeast(0)
                val x3 = (x + 1).coerceAtMost(w - 1)
                val x4 = (x + 2).coerceAtMost(w - 1)
                tmp[row + x] = (src[row + x0] + (src[row + x1] shl 2) + 6 * src[row + x] + (src[row + x3] shl 2) + src[row + x4]) shr 4
            }
        }
        for (y in 0 until h) {
            val y0 = (y - 2).coerceAtLeast(0).times(w)
            val y1 = (y - 1).coerceAtLeast(0).times(w)
            val y3 = (y + 1).coerceAtMost(h - 1).times(w)
            val y4 = (y + 2).coerceAtMost(h - 1).times(w)
            val row = y * w
            for (x in 0 until w) {
                out[row + x] = (tmp[y0 + x] + (tmp[y1 + x] shl 2) + 6 * tmp[row + x] + (tmp[y3 + x] shl 2) + tmp[y4 + x]) shr 4
            }
        }
        return out
    }

    /**
     * Both helpers share one tmp buffer for the row pass of the dilation and the erosion; each
     * pass returns a new output array.
     */
    private fun morphClose5x5(src: IntArray, w: Int, h: Int): IntArray {
        val tmp = IntArray(w * h)
        return erodeMin5x5(dilateMax5x5(src, w, h, tmp), w, h, tmp)
    }

    private fun morphOpen5x5(src: IntArray, w: Int, h: Int): IntArray {
        val tmp = IntArray(w * h)
        return dilateMax5x5(erodeMin5x5(src, w, h, tmp), w, h, tmp)
    }

    /**
     * Separable 5x5 maximum; starting from 0 assumes non-negative input.
     */
    private fun dilateMax5x5(src: IntArray, w: Int, h: Int, tmp: IntArray): IntArray {
        val out = IntArray(w * h)
        for (y in 0 until h) {
            val row = y * w
            for (x in 0 until w) {
                val xs = (x - 2).coerceAtLeast(0)
                val xe = (x + 2).coerceAtMost(w - 1)
                var best = 0
                for (xx in xs..xe) {
                    val v = src[row + xx]
                    if (v > best) best = v
                }
                tmp[row + x] = best
            }
        }
        for (y in 0 until h) {
            val ys = (y - 2).coerceAtLeast(0)
            val ye = (y + 2).coerceAtMost(h - 1)
            val row = y * w
            for (x in 0 until w) {
                var best = 0
                for (yy in ys..ye) {
                    val v = tmp[yy * w + x]
                    if (v > best) best = v
                }
                out[row + x] = best
            }
        }
        return out
    }

    /**
     * Separable 5x5 minimum; starting from 255 assumes byte-range input.
     */
    private fun erodeMin5x5(src: IntArray, w: Int, h: Int, tmp: IntArray): IntArray {
        val out = IntArray(w * h)
        for (y in 0 until h) {
            val row = y * w
            for (x in 0 until w) {
                val xs = (x - 2).coerceAtLeast(0)
                val xe = (x + 2).coerceAtMost(w - 1)
                var best = 255
                for (xx in xs..xe) {
                    val v = src[row + xx]
                    if (v < best) best = v
                }
                tmp[row + x] = best
            }
        }
        for (y in 0 until h) {
            val ys = (y - 2).coerceAtLeast(0)
            val ye = (y + 2).coerceAtMost(h - 1)
            val row = y * w
            for (x in 0 until w) {
                var best = 255
                for (yy in ys..ye) {
                    val v = tmp[yy * w + x]
                    if (v < best) best = v
                }
                out[row + x] = best
            }
        }
        return out
    }

    /**
     * Sobel gradients on interior pixels, with the one-pixel border left at 0; magnitude is (|gx|
     * + |gy|)/4, so a sharp 0-to-100 vertical step gives gx 400 and magnitude 100.
     */
    private fun computeSobel(src: IntArray, w: Int, h: Int): SobelResult {
        val mag = IntArray(w * h)
        val gx = IntArray(w * h)
        val gy = IntArray(w * h)
        for (y in 1 until h - 1) {
            val row = y * w
            val rowUp = row - w
            val rowDown = row + w
            for (x in 1 until w - 1) {
                val topLeft = src[rowUp + x - 1]
                val top = src[rowUp + x]
                val topRight = src[rowUp + x + 1]
                val left = src[row + x - 1]
                val right = src[row + x + 1]
                val bottomLeft = src[rowDown + x - 1]
                val bottom = src[rowDown + x]
                val bottomRight = src[rowDown + x + 1]
                val sx = -topLeft + topRight - 2 * left + 2 * right - bottomLeft + bottomRight
                val sy = -topLeft - 2 * top - topRight + bottomLeft + 2 * bottom + bottomRight
                gx[row + x] = sx
                gy[row + x] = sy
                mag[row + x] = (kotlin.math.abs(sx) + kotlin.math.abs(sy)) shr 2
            }
        }
        return SobelResult(mag, gx, gy)
    }

    /**
     * Keeps a magnitude only when it is at least as large as both neighbours along the quantized
     * gradient direction: horizontal when |gx| exceeds 2|gy|, vertical when |gy| exceeds 2|gx|,
     * else one diagonal chosen by whether gx and gy share a sign.
     */
    private fun nonMaximumSuppression(mag: IntArray, gx: IntArray, gy: IntArray, w: Int, h: Int): IntArray {
        val out = IntArray(w * h)
        for (y in 1 until h - 1) {
            val row = y * w
            for (x in 1 until w - 1) {
                val idx = row + x
                val m = mag[idx]
                if (m <= 0) continue
                val ax = kotlin.math.abs(gx[idx])
                val ay = kotlin.math.abs(gy[idx])
                val n1: Int
                val n2: Int
                if (ax > ay * 2) {
                    n1 = mag[idx - 1]
                    n2 = mag[idx + 1]
                } else if (ay > ax * 2) {
                    n1 = mag[idx - w]
                    n2 = mag[idx + w]
                } else {
                    val sign = gx[idx] xor gy[idx]
                    if (sign >= 0) {
                        n1 = mag[idx - w - 1]
                        n2 = mag[idx + w + 1]
                    } else {
                        n1 = mag[idx - w + 1]
                        n2 = mag[idx + w - 1]
                    }
                }
                if (m >= n1 && m >= n2) out[idx] = m
            }
        }
        return out
    }

    /**
     * Seeds every interior pixel at or above high, then grows through 8-neighbours at or above
     * low; each pixel is marked before it is pushed, so the w*h stack cannot overflow.
     */
    private fun hysteresisThreshold(nms: IntArray, w: Int, h: Int, low: Int, high: Int): BooleanArray {
        val out = BooleanArray(w * h)
        val stack = IntArray(w * h)
        var sp = 0
        for (y in 1 until h - 1) {
            val row = y * w
            for (x in 1 until w - 1) {
                val idx = row + x
                if (nms[idx] >= high) {
                    out[idx] = true
                    stack[sp++] = idx
                }
            }
        }
        while (sp > 0) {
            val idx = stack[--sp]
            val x = idx % w
            val y = idx / w
            for (yy in y - 1..y + 1) {
                if (yy !in 1 until h - 1) continue
                val row = yy * w
                for (xx in x - 1..x + 1) {
                    if (xx !in 1 until w - 1 || (xx == x && yy == y)) continue
                    val n = row + xx
                    if (out[n]) continue
                    if (nms[n] >= low) {
                        out[n] = true
                        stack[sp++] = n
                    }
                }
            }
        }
        return out
    }

    /** One-pass 3x3 dilation on boolean edges. */
    private fun dilateBinaryMask3x3(mask: BooleanArray, w: Int, h: Int): BooleanArray {
        val out = mask.copyOf()
        for (y in 1 until h - 1) {
            val row = y * w
            for (x in 1 until w - 1) {
                val idx = row + x
                if (!mask[idx]) continue
                out[idx - w - 1] = true
                out[idx - w] = true
                out[idx - w + 1] = true
                out[idx - 1] = true
                out[idx + 1] = true
                out[idx + w - 1] = true
                out[idx + w] = true
                out[idx + w + 1] = true
            }
        }
        return out
    }

    /**
     * Summed-area table of size (w+1)x(h+1) with a zero first row and column; Long entries keep
     * large sums from overflowing.
     */
    private fun buildIntegralImage(src: IntArray, w: Int, h: Int): LongArray {
        val iw = w + 1
        val integral = LongArray(iw * (h + 1))
        for (y in 0 until h) {
            val srcRow = y * w
            val prevRow = y * iw
            val row = (y + 1) * iw
            var rowSum = 0L
            for (x in 0 until w) {
                rowSum += src[srcRow + x]
                integral[row + x + 1] = integral[prevRow + x + 1] + rowSum
            }
        }
        return integral
    }

    /**
     * Sum over the inclusive rectangle x0..x1, y0..y1 by four lookups in the padded table.
     */
    private fun queryIntegral(integral: LongArray, iw: Int, x0: Int, y0: Int, x1: Int, y1: Int): Long {
        val row0 = y0 * iw
        val row1 = (y1 + 1) * iw
        return integral[row1 + x1 + 1] - integral[row0 + x1 + 1] - integral[row1 + x0] + integral[row0 + x0]
    }

    /**
     * Otsu's method: picks the t that maximizes wB * wF * (mB - mF)^2, with values up to t as
     * background; a single-valued image has no split and keeps the starting 128.
     */
    private fun computeOtsuThreshold(luma: IntArray): Int {
        val hist = IntArray(256)
        for (v in luma) hist[v.coerceIn(0, 255)]++
        val total = luma.size
        var sum = 0.0
        for (i in 0..255) sum += i * hist[i]

        var sumB = 0.0
        var wB = 0
        var maxVar = -1.0
        var threshold = 128

        for (t in 0..255) {
            wB += hist[t]
            if (wB == 0) continue
            val wF = total - wB
            if (wF == 0) break

            sumB += t * hist[t]
            val mB = sumB / wB
            val mF = (sum - sumB) / wF
            val betweenVariance = wB.toDouble() * wF.toDouble() * (mB - mF) * (mB - mF)
            if (betweenVariance > maxVar) {
                maxVar = betweenVariance
                threshold = t
            }
        }
        return threshold
    }

    /**
     * Threshold at a percentile of the non-zero values only: 30000 values with 3000 non-zero at
     * 0.86 gives target 27000 + 2580 = 29580; an all-zero input returns 24.
     */
    private fun computePercentileThreshold(values: IntArray, percentile: Float): Int {
        val hist = IntArray(256)
        var nonZero = 0
        for (v in values) {
            val x = v.coerceIn(0, 255)
            hist[x]++
            if (x > 0) nonZero++
        }
        if (nonZero == 0) return 24
        val target = (values.size - nonZero + nonZero * percentile).toInt()
        var acc = 0
        for (i in 0..255) {
            acc += hist[i]
            if (acc >= target) return i
        }
        return 28
    }

    /**
     * Monotone-chain hull over points sorted by x then y; collinear points are dropped because
     * cross values of 0 pop, and inputs of three points or fewer are returned unchanged.
     */
    private fun convexHull(points: List<ScanPoint>): List<ScanPoint> {
        if (points.size <= 3) return points
        val sorted = points.sortedWith(compareBy({ it.x }, { it.y }))
        fun cross(o: ScanPoint, a: ScanPoint, b: ScanPoint): Float =
            (a.x - o.x) * (b.y - o.y) - (a.y - o.y) * (b.x - o.x)
        val lower = ArrayList<ScanPoint>()
        for (p in sorted) {
            while (lower.size >= 2 && cross(lower[lower.size - 2], lower[lower.size - 1], p) <= 0f) {
                lower.removeAt(lower.size - 1)
            }
            lower += p
        }
        val upper = ArrayList<ScanPoint>()
        for (i in sorted.size - 1 downTo 0) {
            val p = sorted[i]
            while (upper.size >= 2 && cross(upper[upper.size - 2], upper[upper.size - 1], p) <= 0f) {
                upper.removeAt(upper.size - 1)
            }
            upper += p
        }
        lower.removeAt(lower.size - 1)
        upper.removeAt(upper.size - 1)
        lower.addAll(upper)
        return lower
    }

    /**
     * Shoelace area, always non-negative whatever the winding.
     */
    private fun polygonArea(pts: List<ScanPoint>): Float {
        var sum = 0f
        for (i in pts.indices) {
            val j = (i + 1) % pts.size
            sum += pts[i].x * pts[j].y - pts[j].x * pts[i].y
        }
        return kotlin.math.abs(sum) * 0.5f
    }

    /**
     * Two four-corner fits are compared: greedy removal of the smallest-triangle vertex, and
     * Douglas-Peucker with tolerance rising from 1.2% to 12% of the perimeter in 0.6% steps. A
     * last 5..8-point result is reduced greedily; the larger-area fit wins, and ties go to the
     * greedy one.
     */
    private fun approximateToFourCorners(hull: List<ScanPoint>): List<ScanPoint>? {
        if (hull.size < 4) return null
        if (hull.size == 4) return hull
        // Drop smallest-triangle vertices until four remain.
        val byArea = reduceToFourVerticesByArea(hull)
        val perim = closedPerimeter(hull)
        if (perim < 1e-3f) return byArea
        var chosen: List<ScanPoint>? = null
        var lastFiveToEight: List<ScanPoint>? = null
        var epsRatio = 0.012f
        while (epsRatio <= 0.12f) {
            val approx = approxPolyDPClosed(hull, perim * epsRatio)
            if (approx.size == 4) {
                chosen = approx
                break
            }
            if (approx.size in 5..8) lastFiveToEight = approx
            epsRatio += 0.006f
        }
        if (chosen == null && lastFiveToEight != null) {
            chosen = reduceToFourVerticesByArea(lastFiveToEight)
        }
        if (chosen == null) return byArea
        // Prefer whichever reduction looks more like a document quad (larger area).
        if (byArea != null && polygonArea(byArea) >= polygonArea(chosen)) return byArea
        return chosen
    }

    /** Repeatedly removes the vertex contributing the smallest triangle area. */
    private fun reduceToFourVerticesByArea(pts: List<ScanPoint>): List<ScanPoint>? {
        if (pts.size < 4) return null
        val current = ArrayList(pts)
        while (current.size > 4) {
            var bestIdx = 0
            var bestTri = Float.MAX_VALUE
            for (i in current.indices) {
                val a = current[(i - 1 + current.size) % current.size]
                val b = current[i]
                val c = current[(i + 1) % current.size]
                val tri = kotlin.math.abs((b.x - a.x) * (c.y - a.y) - (b.y - a.y) * (c.x - a.x)) * 0.5f
                if (tri < bestTri) {
                    bestTri = tri
                    bestIdx = i
                }
            }
            current.removeAt(bestIdx)
        }
        return if (current.size == 4) current else null
    }

    private fun closedPerimeter(pts: List<ScanPoint>): Float {
        var sum = 0f
        for (i in pts.indices) {
            val p0 = pts[i]
            val p1 = pts[(i + 1) % pts.size]
            val dx = p1.x - p0.x
            val dy = p1.y - p0.y
            sum += kotlin.math.hypot(dx.toDouble(), dy.toDouble()).toFloat()
        }
        return sum
    }

    /**
     * Douglas-Peucker for a closed polygon, split at the point farthest from the
     * centroid and the point farthest from that one.
     */
    private fun approxPolyDPClosed(pts: List<ScanPoint>, epsilon: Float): List<ScanPoint> {
        if (pts.size <= 4) return pts
        val n = pts.size
        val cx = pts.sumOf { it.x.toDouble() }.toFloat() / n
        val cy = pts.sumOf { it.y.toDouble() }.toFloat() / n
        var a = 0
        var maxR = -1f
        for (i in 0 until n) {
            val r = kotlin.math.hypot((pts[i].x - cx).toDouble(), (pts[i].y - cy).toDouble()).toFloat()
            if (r > maxR) {
                maxR = r
                a = i
            }
        }
        var b = (a + pts.size / 2) % pts.size
        var maxDist = -1f
        for (i in 0 until n) {
            if (i == a) continue
            val d = kotlin.math.hypot((pts[i].x - pts[a].x).toDouble(), (pts[i].y - pts[a].y).toDouble()).toFloat()
            if (d > maxDist) {
                maxDist = d
                b = i
            }
        }
        val rotated = ArrayList<ScanPoint>(n)
        for (i in 0 until n) rotated += pts[(a + i) % pts.size]
        val splitIndex = ((b - a) + pts.size) % pts.size
        // A split at the start or end would leave one half empty, so the input is returned
        // unsimplified.
        if (splitIndex <= 0 || splitIndex >= rotated.size - 1) return pts
        val first = rotated.subList(0, splitIndex + 1)
        // The second half closes the loop back to the starting vertex.
        val second = rotated.subList(splitIndex, rotated.size) + rotated[0]
        val left = douglasPeucker(first, epsilon)
        val right = douglasPeucker(second, epsilon)
        val merged = ArrayList<ScanPoint>(left.size + right.size)
        // Each half ends on the point where the other begins, so the last point of each is dropped
        // to avoid duplicates.
        merged.addAll(left.dropLast(1))
        merged.addAll(right.dropLast(1))
        return merged
    }

    /**
     * Keeps the point farthest from the chord when it exceeds epsilon and recurses on both halves;
     * otherwise only the two endpoints remain.
     */
    private fun douglasPeucker(pts: List<ScanPoint>, epsilon: Float): List<ScanPoint> {
        if (pts.size <= 2) return pts
        val first = pts.first()
        val last = pts.last()
        var maxDist = 0f
        var idx = 0
        for (i in 1 until pts.size - 1) {
            val d = perpendicularDistance(pts[i], first, last)
            if (d > maxDist) {
                maxDist = d
                idx = i
            }
        }
        return if (maxDist > epsilon) {
            val left = douglasPeucker(pts.subList(0, idx + 1), epsilon)
            val right = douglasPeucker(pts.subList(idx, pts.size), epsilon)
            left.dropLast(1) + right
        } else {
            listOf(first, last)
        }
    }

    /**
     * Distance from p to the infinite line through a and b; when a and b coincide it falls back to
     * the distance to a.
     */
    private fun perpendicularDistance(p: ScanPoint, a: ScanPoint, b: ScanPoint): Float {
        val dx = b.x - a.x
        val dy = b.y - a.y
        val len = kotlin.math.hypot(dx.toDouble(), dy.toDouble()).toFloat()
        if (len < 1e-6f) return kotlin.math.hypot((p.x - a.x).toDouble(), (p.y - a.y).toDouble()).toFloat()
        return kotlin.math.abs(dy * p.x - dx * p.y + b.x * a.y - b.y * a.x) / len
    }

    /**
     * rho is in work pixels and thetaDeg is the even whole-degree angle 0..178 matching thetaRad.
     */
    data class HoughLine(
        val thetaRad: Float,
        val rho: Float,
        val votes: Int,
        val thetaDeg: Int,
    )

    companion object {
        /**
         * Every collector and the refinement step drop quads scoring below this.
         */
        private const val MIN_CANDIDATE_SCORE = 0.54f

        /** One-shot analysis on a fresh detector (no smoothing history). */
        internal fun detectStillBounds(
            bitmap: Bitmap,
            mode: CaptureMode,
        ): Quadrilateral? {
            // A fresh detector has no smoothing or hold history, and its larger 420-pixel work
            // side gives finer corners than the live preview default.
            val result =
                DocumentDetector(targetMaxSide = 420)
                    .analyzeFrame(bitmap, mode, isAutoCaptureEnabled = false)
            return if (result.isDocumentDetected) {
                // On a fresh detector isDocumentDetected is true only after a fresh detection, so
                // the returned quad is that detection scaled to the bitmap's pixel size, never the
                // guide.
                result.quad.scaled(bitmap.width.toFloat(), bitmap.height.toFloat())
            } else {
                null
            }
        }
    }
}
