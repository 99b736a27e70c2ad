/*
 * Decides, frame by frame, whether a detected document outline has held still long enough to
 * trigger auto-capture. The caller feeds each frame to update, which compares the new quad against
 * the previous frame's quad and a slowly blended anchor quad. It counts stable frames and stable
 * time in private fields, and result packs these into a StabilizerResult with a readiness reason
 * and a progress value. After a capture, startCooldown blocks readiness for cooldownMs, and reset
 * clears the tracking whenever a frame cannot continue the current lock.
 */
package com.lanvovia.scanner.engine.vision

import com.lanvovia.scanner.data.model.Quadrilateral

class QuadStabilizer(
    private val maxDriftRatio: Float = 0.025f,
    private val minIou: Float = 0.90f,
    private val requiredStableFrames: Int = 15, 
    private val cooldownMs: Long = 1500L,
    private val minStableDurationMs: Long = 0L
) {
    private var previousQuad: Quadrilateral? = null
    private var anchorQuad: Quadrilateral? = null
    private var stableFrames = 0
    private var stableElapsedMs = 0L
    private var cooldownUntilMs = 0L
    private var previousFrameMs: Long? = null
    private var interruptedSinceMs: Long? = null

    /**
     * The cooldown deadline survives unless clearCooldown is true, so turning auto-capture off
     * does not end a running cooldown.
     */
    fun reset(clearCooldown: Boolean = false) { 
        previousQuad = null; anchorQuad = null; stableFrames = 0
        stableElapsedMs = 0L
        previousFrameMs = null
        interruptedSinceMs = null
        if (clearCooldown) cooldownUntilMs = 0L
    }
    
    /**
     * reset(false) keeps the old deadline, but the assignment right after it replaces that
     * deadline anyway.
     */
    fun startCooldown(nowMs: Long = System.currentTimeMillis()) { 
        reset(false); cooldownUntilMs = nowMs + cooldownMs 
    }

    fun update(
        quad: Quadrilateral?,
        isDocumentDetected: Boolean,
        isAutoCaptureEnabled: Boolean,
        nowMs: Long = System.currentTimeMillis(),
        delayMs: Long = minStableDurationMs,
        blocker: CaptureReadiness? = null,
        focusReady: Boolean = true
    ): StabilizerResult {
        // The checks run in a fixed order: manual mode, then cooldown, then the same-page blocker.
        // A cooldown frame changes no state, and previousFrameMs was already cleared by
        // startCooldown, so the first frame after a cooldown gets dt 0.
        if (!isAutoCaptureEnabled) { reset(false); return result(delayMs, CaptureReadiness.MANUAL) }
        if (nowMs < cooldownUntilMs) return result(delayMs, CaptureReadiness.COOLDOWN)
        if (blocker == CaptureReadiness.SAME_PAGE) { reset(false); return result(delayMs, blocker) }

        // The first frame after a reset has no previous timestamp and gets dt 0, so it adds no
        // stable time.
        val dt = previousFrameMs?.let { (nowMs - it).coerceAtLeast(0L) } ?: 0L
        // For example, an interruption that began at 1000 ms and is seen again at 1330 ms has an
        // age of 330, which is over 320 and resets the lock.
        val interruptAge = interruptedSinceMs?.let { nowMs - it } ?: 0L
        // Start over after a long gap between frames or a sustained interruption.
        if (dt > 500L || interruptAge > 320L) reset(false)
        previousFrameMs = nowMs

        if (blocker != null || !isDocumentDetected || quad == null) {
            // A missing quad or a blocker does not clear the counters at once. It only stamps the
            // start of an interruption, and the age check above resets the lock once that age
            // passes 320 ms.
            interruptedSinceMs = interruptedSinceMs ?: nowMs
            return result(delayMs, blocker ?: CaptureReadiness.NO_BOUNDARY)
        }

        val previous = previousQuad
        val anchor = anchorQuad
        if (previous == null || anchor == null) {
            seed(quad)
            return result(delayMs, CaptureReadiness.HOLDING)
        }

        val frameDrift = previous.maxCornerDriftRatio(quad)
        val anchorDrift = anchor.maxCornerDriftRatio(quad)
        val anchorIou = anchor.intersectionOverUnion(quad)
        // With the default maxDriftRatio of 0.025, a drift above 0.05875, or an IoU below 0.62
        // together with an anchor drift above 0.025, reseeds the lock at stableFrames 1.
        val hardReset =
            frameDrift > maxDriftRatio * 2.35f ||
            anchorDrift > maxDriftRatio * 2.35f ||
            (anchorIou < 0.62f && anchorDrift > maxDriftRatio)

        if (hardReset) {
            seed(quad)
            return result(delayMs, CaptureReadiness.MOTION_RESET, frameDrift, anchorIou)
        }

        // With the defaults, a frame drift above 0.025, an anchor drift above 0.04125, or an IoU
        // below 0.90 with an anchor drift above 0.01625 pauses the lock. The counters are kept but
        // do not grow.
        val interrupted =
            frameDrift > maxDriftRatio ||
            anchorDrift > maxDriftRatio * 1.65f ||
            (anchorIou < minIou && anchorDrift > maxDriftRatio * 0.65f)

        if (interrupted) {
            interruptedSinceMs = interruptedSinceMs ?: nowMs
            return result(delayMs, CaptureReadiness.MOTION, frameDrift, anchorIou)
        }
        interruptedSinceMs = null

        previousQuad = quad
        // The anchor is blended toward each stable quad with lerp factor 0.16, so slow creep is
        // absorbed and does not build up into a hard reset.
        anchorQuad = anchor.lerp(quad, 0.16f)
        stableFrames += 1
        // Each frame adds at most 150 ms, so one slow frame cannot satisfy delayMs by itself. At
        // about 33 ms per frame, 15 frames add roughly 500 ms.
        stableElapsedMs += dt.coerceAtMost(150L)
        val ready = stableFrames >= requiredStableFrames && stableElapsedMs >= delayMs
        return result(
            delayMs,
            when {
            // FOCUS is returned when the lock is ready but focus is not, and result then reports
            // the frame as not ready.
            ready && !focusReady -> CaptureReadiness.FOCUS
            ready -> CaptureReadiness.READY
            else -> CaptureReadiness.HOLDING
        },
            frameDrift,
            anchorIou
        )
    }

    private fun seed(quad: Quadrilateral) {
        previousQuad = quad
        anchorQuad = quad
        stableFrames = 1
        stableElapsedMs = 0L
        interruptedSinceMs = null
    }

    private fun result(
        delayMs: Long,
        readiness: CaptureReadiness,
        drift: Float = 0f,
        overlap: Float = 1f
    ): StabilizerResult {
        val ready = readiness == CaptureReadiness.READY
        // Example: stableFrames 8 with 15 required gives 7/14 = 0.5. coerceAtLeast(1) avoids
        // dividing by zero when requiredStableFrames is 1.
        val frameProgress = (stableFrames - 1).coerceAtLeast(0).toFloat() / (requiredStableFrames - 1).coerceAtLeast(1)
        // Time progress is capped at 0.98, so only READY reports a progress of 1. When delayMs is
        // 0, progress comes from frame progress alone.
        val timeProgress = if (delayMs > 0L) stableElapsedMs.toFloat() / delayMs else 1f
        return StabilizerResult(
            state = if (ready) StabilizerState.CAPTURING else if (stableFrames > 1) StabilizerState.LOCKING else StabilizerState.SEARCHING,
            stableFrames = stableFrames,
            progress = if (ready) 1f else frameProgress.coerceAtMost(timeProgress.coerceAtMost(0.98f)),
            shouldTriggerCapture = ready,
            cornerDrift = drift,
            iou = overlap,
            readiness = readiness
        )
    }

    data class StabilizerResult(
        val state: StabilizerState,
        val stableFrames: Int,
        val progress: Float,
        val shouldTriggerCapture: Boolean,
        val cornerDrift: Float,
        val iou: Float,
        val readiness: CaptureReadiness
    ) {
        val inCooldown: Boolean get() = readiness == CaptureReadiness.COOLDOWN
    }
}
