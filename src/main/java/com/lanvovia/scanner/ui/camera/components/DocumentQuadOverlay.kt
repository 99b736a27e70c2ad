/*
 * Draws a camera-preview overlay that outlines a four-cornered region: a pulsing outline while
 * searching, a tinted fill and stroke once a document is detected, and a trace around the edge
 * that grows as stability builds. The composable picks a quad (the detected one or the guide for
 * the capture mode) and converts each normalized corner to canvas pixels. It uses plain scaling,
 * or mapFillCenterNormalizedPoint when there is a detection and a real frame size. Each corner
 * animates on its own, and the Canvas builds one closed path from the four animated corners, draws
 * the strokes for the current mode and puts a layered dot on each corner. One repeating pulse
 * value and one eased progress value are shared by all drawing steps.
 */
package com.lanvovia.scanner.ui.camera.components

import androidx.compose.animation.core.FastOutSlowInEasing
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.animateOffsetAsState
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.PathMeasure
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.dp
import com.lanvovia.scanner.data.model.CaptureMode
import com.lanvovia.scanner.data.model.Quadrilateral
import com.lanvovia.scanner.data.model.ScanPoint
import com.lanvovia.scanner.engine.vision.StabilizerState
import kotlin.math.max

/**
 * Primary accent, used for the detected fill, the progress trace and the detected corner dots.
 */
private val AdobeBluePrimary = Color(0xFF0F62FE)
/**
 * Lighter accent, used for the QR guide stroke, the detected outline and the corner halos.
 */
private val AdobeBlueGlow = Color(0xFF38BDF8)

/**
 * Renders the detected document quad with soft “magnetic” snapping (eased edge animation)
 * plus optional stabilizer coaching to guide the user toward lock.
 */
@Composable
fun DocumentQuadOverlay(
    quad: Quadrilateral?,
    isDocumentDetected: Boolean = false,
    isStable: Boolean,
    stableProgress: Float,
    stabilizerState: StabilizerState = StabilizerState.SEARCHING,
    frameWidth: Int = 0,
    frameHeight: Int = 0,
    captureMode: CaptureMode = CaptureMode.DOCUMENT,
    modifier: Modifier = Modifier,
) {
    // Swings between 0.45 and 0.9 every 900 ms and then reverses; it scales the QR stroke and the
    // searching outline, so the white searching stroke moves between about 0.11 and 0.23 alpha.
    val infinite = rememberInfiniteTransition(label = "pulse")
    val pulse =
        infinite.animateFloat(
            initialValue = 0.45f,
            targetValue = 0.9f,
            animationSpec =
                infiniteRepeatable(
                    animation = tween(900, easing = FastOutSlowInEasing),
                    repeatMode = RepeatMode.Reverse,
                ),
            label = "pulseAlpha",
        )

    // Clamped so that input such as 1.3 still stops the trace at exactly one full lap; the short
    // tween smooths jumps between stabilizer updates.
    val animatedProgress = animateFloatAsState(
        targetValue = stableProgress.coerceIn(0f, 1f),
        animationSpec = tween(durationMillis = 90),
        label = "quadProgress"
    )

    BoxWithConstraints(modifier = modifier.fillMaxSize()) {
        val density = LocalDensity.current
        val wPx = with(density) { maxWidth.toPx() }
        val hPx = with(density) { maxHeight.toPx() }

        val itemIsQr = captureMode == CaptureMode.QR_CODE
        val itemIsIdCard = captureMode == CaptureMode.ID_CARD
        
        // Guide modes (QR, ID card) always show the quad; other modes only once detected
        val shouldShowQuad = isDocumentDetected || itemIsIdCard || itemIsQr
        // QR mode ignores any detected quad and always uses the QR guide, while other modes fall
        // back to their guide when quad is null, so displayQuad is never null.
        val displayQuad = if (itemIsQr) Quadrilateral.guideForMode(CaptureMode.QR_CODE) 
                         else quad ?: Quadrilateral.guideForMode(captureMode)

        // Map detector coords (analysis space) → canvas px with FILL_CENTER crop inversion.
        val remapPoint =
            if (!isDocumentDetected || itemIsQr || frameWidth <= 0 || frameHeight <= 0) {
                // Plain scaling applies when there is no detection, in QR mode, or when the frame
                // size is unknown, so guide points are treated as normalized to the view itself;
                // the lambda is rebuilt only when the canvas size changes.
                remember(wPx, hPx) {
                    { pt: ScanPoint -> Offset(pt.x * wPx, pt.y * hPx) }
                }
            } else {
                // Also keyed on the frame dimensions, so a new analysis resolution rebuilds the
                // mapper.
                remember(wPx, hPx, frameWidth, frameHeight) {
                    { pt: ScanPoint ->
                        mapFillCenterNormalizedPoint(
                            pt = pt,
                            viewWidth = wPx,
                            viewHeight = hPx,
                            frameWidth = frameWidth,
                            frameHeight = frameHeight,
                        )
                    }
                }
            }

        // Animate each vertex in pixel space so perspective stays coherent while morphing
        val spec = tween<Offset>(durationMillis = 95, easing = FastOutSlowInEasing)

        // Each corner eases toward its remapped target; if the target moves mid-animation, the
        // corner continues from where it is at that moment.
        val tl =
            animateOffsetAsState(
                targetValue = remapPoint(displayQuad.topLeft),
                animationSpec = spec,
                label = "tl",
            )
        val tr =
            animateOffsetAsState(
                targetValue = remapPoint(displayQuad.topRight),
                animationSpec = spec,
                label = "tr",
            )
        val br =
            animateOffsetAsState(
                targetValue = remapPoint(displayQuad.bottomRight),
                animationSpec = spec,
                label = "br",
            )
        val bl =
            animateOffsetAsState(
                targetValue = remapPoint(displayQuad.bottomLeft),
                animationSpec = spec,
                label = "bl",
            )

        Canvas(modifier = Modifier.fillMaxSize()) {
            // Only non-guide modes without a detection skip drawing, and the corners are skipped
            // too.
            if (!shouldShowQuad) return@Canvas

            // QR never takes the locking look; otherwise LOCKING, CAPTURING or isStable enlarges
            // the corners and strengthens the fill and stroke.
            val locking = !itemIsQr && (stabilizerState == StabilizerState.LOCKING || stabilizerState == StabilizerState.CAPTURING || isStable)

            // Corners go TL, TR, BR, BL and then close, giving one loop that both the fill and
            // PathMeasure follow.
            val path =
                Path().apply {
                    moveTo(tl.value.x, tl.value.y)
                    lineTo(tr.value.x, tr.value.y)
                    lineTo(br.value.x, br.value.y)
                    lineTo(bl.value.x, bl.value.y)
                    close()
                }

            // QR draws only a thin pulsing outline, with alpha ranging from about 0.25 to 0.50.
            if (itemIsQr) {
                drawPath(
                    path = path,
                    color = AdobeBlueGlow.copy(alpha = pulse.value * 0.55f),
                    style = Stroke(width = 2.dp.toPx()),
                )
            } else {
                // Reached only in ID card mode with no detection: a faint pulsing white outline
                // with no fill and no progress trace.
                if (!isDocumentDetected) {
                    drawPath(
                        path = path,
                        color = Color.White.copy(alpha = 0.25f * pulse.value),
                        style = Stroke(width = 1.2.dp.toPx()),
                    )
                } else {
                    // Drawn with no style, so it fills the quad: 0.10 alpha while locking, 0.04
                    // otherwise.
                    drawPath(
                        path = path,
                        color = AdobeBluePrimary.copy(alpha = if (locking) 0.10f else 0.04f),
                    )

                    drawPath(
                        path = path,
                        color = AdobeBlueGlow.copy(alpha = if (locking) 0.55f else 0.35f),
                        style = Stroke(width = 1.6.dp.toPx()),
                    )

                    // Skips drawing a near-empty segment for tiny progress values.
                    if (animatedProgress.value > 0.02f) {
                        // forceClosed counts the closing BL to TL edge toward the length, so the
                        // trace can finish the whole loop.
                        val measure = PathMeasure().apply { setPath(path, forceClosed = true) }
                        val partial = Path()
                        // The trace starts at top-left and runs in path order; for a 400×300 px
                        // rectangle the length is 1400, so progress 0.5 stops at 700 px, which
                        // covers the top edge (400) and the right edge (300) and ends at
                        // bottom-right.
                        measure.getSegment(
                            startDistance = 0f,
                            stopDistance = measure.length * animatedProgress.value,
                            destination = partial,
                            startWithMoveTo = true,
                        )
                        drawPath(
                            path = partial,
                            color = AdobeBluePrimary,
                            style = Stroke(width = 3.2.dp.toPx(), cap = StrokeCap.Round),
                        )
                    }
                }
            }

            // Corners are still drawn in guide modes without a detection, as 55% white dots with a
            // transparent halo.
            val cornerFill = if (isDocumentDetected) AdobeBluePrimary else Color.White.copy(alpha = 0.55f)
            val cornerHalo = if (isDocumentDetected) AdobeBlueGlow.copy(alpha = 0.4f) else Color.Transparent
            // Locking enlarges the core from 7.5 to 9 dp and the inner dot from 3.2 to 4 dp.
            val cornerCore = if (locking) 9.dp else 7.5.dp
            val corePx = cornerCore.toPx()
            val dotRadius = if (locking) 4.dp else 3.2.dp
            val dotPx = dotRadius.toPx()

            // Each corner has up to three layers, back to front: a halo 3 dp wider than the core
            // (only when detected), the core fill, and a white centre dot.
            listOf(tl.value, tr.value, br.value, bl.value).forEach { center ->
                if (isDocumentDetected) {
                    drawCircle(
                        color = cornerHalo,
                        radius = corePx + 3.dp.toPx(),
                        center = center,
                    )
                }
                drawCircle(
                    color = cornerFill,
                    radius = corePx,
                    center = center,
                )
                drawCircle(
                    color = Color.White,
                    radius = dotPx,
                    center = center,
                )
            }
        }
    }
}

/**
 * Maps a normalized frame point onto a view that shows the frame scaled to fill and centered
 * (cropping the overflow), clamped to the view bounds. Falls back to plain scaling when any
 * dimension is not positive.
 */
fun mapFillCenterNormalizedPoint(
    pt: ScanPoint,
    viewWidth: Float,
    viewHeight: Float,
    frameWidth: Int,
    frameHeight: Int,
): Offset {
    // Without this fallback, a zero frame size would divide by zero below.
    if (frameWidth <= 0 || frameHeight <= 0 || viewWidth <= 0f || viewHeight <= 0f) {
        return Offset(pt.x * viewWidth, pt.y * viewHeight)
    }
    val fw = frameWidth.toFloat()
    val fh = frameHeight.toFloat()
    // Takes the larger ratio so the scaled frame covers the view on both axes; the overflowing
    // axis is cropped equally on each side.
    val scale = max(viewWidth / fw, viewHeight / fh)
    val scaledW = fw * scale
    val scaledH = fh * scale
    // For example, a 640×480 frame in a 1080×1920 view gives scale max(1.6875, 4) = 4, a scaled
    // size of 2560×1920 and an x offset of -740. Then pt.x 0.5 maps to 540, the view centre, and
    // pt.x 0.1 maps to -484, which is clamped to 0, so points in the cropped margin pin to the
    // edge.
    return Offset(
        (pt.x * scaledW + (viewWidth - scaledW) * 0.5f).coerceIn(0f, viewWidth),
        (pt.y * scaledH + (viewHeight - scaledH) * 0.5f).coerceIn(0f, viewHeight),
    )
}
