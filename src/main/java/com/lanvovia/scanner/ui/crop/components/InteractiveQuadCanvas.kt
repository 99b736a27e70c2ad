/*
 * Shows a bitmap scaled to fit and centered in the canvas, draws a crop quadrilateral over it, and
 * lets the user drag one corner at a time with a magnifier loupe. The pointer block maps touches
 * from canvas pixels to bitmap pixels and writes the new corner into `localQuad`. It then reports
 * the quad through `onQuadChanged` and the drag start and end through `onDragStateChanged`. The
 * draw block reads the same three state holders (`localQuad`, `activeHandleIndex`,
 * `activeTouchOffset`), so each change during a drag redraws the overlay. Both blocks call
 * `computeScaleAndOffset` with the same inputs, so hit-testing and drawing use one mapping.
 */
package com.lanvovia.scanner.ui.crop.components

import android.graphics.Bitmap
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.drawscope.clipPath
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.dp
import com.lanvovia.scanner.data.model.Quadrilateral
import com.lanvovia.scanner.data.model.ScanPoint
import com.lanvovia.scanner.ui.theme.Emerald500
import com.lanvovia.scanner.ui.theme.OverlayQuadFill
import com.lanvovia.scanner.ui.theme.Slate950
import com.lanvovia.scanner.ui.theme.Teal400
import com.lanvovia.scanner.ui.theme.Teal500
import kotlin.math.roundToInt

// ==========================================================================
// 交互式裁剪框画布
// ==========================================================================
@Composable
fun InteractiveQuadCanvas(
    sourceBitmap: Bitmap,
    quad: Quadrilateral,
    onQuadChanged: (Quadrilateral) -> Unit,
    onDragStateChanged: (isDragging: Boolean, touchPos: Offset, imgW: Float, imgH: Float) -> Unit,
    modifier: Modifier = Modifier
) {
    // `pointerInput` is keyed only on `sourceBitmap`, so its coroutine outlives recompositions.
    // Reading the callbacks through `rememberUpdatedState` makes that coroutine call the latest
    // lambdas instead of the ones captured when it started.
    val currentOnQuadChanged by rememberUpdatedState(onQuadChanged)
    val currentOnDragStateChanged by rememberUpdatedState(onDragStateChanged)
    
    // One copy for the canvas's life, which the gesture block reads; a new quad from the parent
    // (Full, Auto) is copied into it, and during a drag it is edited and reported upward.
    var localQuad by remember { mutableStateOf(quad) }
    // The effect reruns only when `quad` differs from the previous value. A parent that passes
    // back the quad it just got from `onQuadChanged` therefore writes an equal value.
    LaunchedEffect(quad) { localQuad = quad }
    // The draw block reads this to enlarge the grabbed handle and to decide whether the loupe is
    // shown.
    var activeHandleIndex by remember { mutableIntStateOf(-1) } // -1: none, 0: TL, 1: TR, 2: BR, 3: BL
    // This is the latest pointer position in canvas pixels, or null between gestures. The loupe
    // follows it, not the corner's screen position.
    var activeTouchOffset by remember { mutableStateOf<Offset?>(null) }
    
    // Keyed on the bitmap, so the conversion runs once per bitmap rather than on every frame.
    val imageBitmap = remember(sourceBitmap) { sourceBitmap.asImageBitmap() }
    
    Canvas(
        modifier = modifier
            .fillMaxSize()
            .pointerInput(sourceBitmap) {
                // Each pass handles one gesture, from the first finger down until no pointer is
                // pressed.
                awaitEachGesture {
                    // 监听 Pointer 触摸与拖拽
                    val down = awaitFirstDown()
                    // The canvas size is read per gesture, so a layout size change takes effect on
                    // the next touch.
                    val canvasW = size.width.toFloat()
                    val canvasH = size.height.toFloat()

                    val (scale, offsetX, offsetY) = computeScaleAndOffset(canvasW, canvasH, sourceBitmap.width.toFloat(), sourceBitmap.height.toFloat())

                    // 将屏幕坐标映射到 Bitmap 原始坐标系
                    fun toBmpPt(p: Offset) = ScanPoint((p.x - offsetX) / scale, (p.y - offsetY) / scale)

                    // These are the corners in canvas pixels, taken once at touch-down, in the
                    // order TL, TR, BR, BL that `activeHandleIndex` uses.
                    val handles = listOf(
                        Offset(localQuad.topLeft.x * scale + offsetX, localQuad.topLeft.y * scale + offsetY),
                        Offset(localQuad.topRight.x * scale + offsetX, localQuad.topRight.y * scale + offsetY),
                        Offset(localQuad.bottomRight.x * scale + offsetX, localQuad.bottomRight.y * scale + offsetY),
                        Offset(localQuad.bottomLeft.x * scale + offsetX, localQuad.bottomLeft.y * scale + offsetY)
                    )

                    // 判断命中范围：按下点在阈值范围内时，捕捉第一个命中的拖拽句柄
                    val hitThresholdPx = 50.dp.toPx()
                    // When several corners lie within 50dp, as in a collapsed quad, the lowest
                    // index wins. A miss gives -1, and the rest of the gesture then edits nothing.
                    activeHandleIndex = handles.indexOfFirst { hPos ->
                        (hPos - down.position).getDistance() <= hitThresholdPx
                    }
                    
                    // This is set even on a miss, but the loupe also needs a handle index, so
                    // nothing is magnified then.
                    activeTouchOffset = down.position
                    if (activeHandleIndex != -1) {
                        // 激活放大镜状态，通知父容器
                        currentOnDragStateChanged(true, down.position, sourceBitmap.width.toFloat(), sourceBitmap.height.toFloat())
                    }

                    // 在后续事件捕获循环中跟踪移动
                    do {
                        val event = awaitPointerEvent()
                        // Only the first change's position is used, whichever pointer that is.
                        if (event.changes.any { it.pressed }) {
                            val pos = event.changes.first().position
                            activeTouchOffset = pos
                            
                            if (activeHandleIndex != -1) {
                                // The position is first held inside the drawn image rectangle. For
                                // example, with `offsetY` 240 and a finger at y 100, y becomes
                                // 240, which maps to bitmap y 0.
                                val clampedPos = Offset(
                                    pos.x.coerceIn(offsetX, offsetX + sourceBitmap.width * scale),
                                    pos.y.coerceIn(offsetY, offsetY + sourceBitmap.height * scale)
                                )
                                // `clampWithin` is then applied to each corner against the bitmap
                                // size before it is stored.
                                val bmpPt = toBmpPt(clampedPos)
                                val updated = when (activeHandleIndex) {
                                    0 -> localQuad.copy(topLeft = bmpPt.clampWithin(sourceBitmap.width, sourceBitmap.height))
                                    1 -> localQuad.copy(topRight = bmpPt.clampWithin(sourceBitmap.width, sourceBitmap.height))
                                    2 -> localQuad.copy(bottomRight = bmpPt.clampWithin(sourceBitmap.width, sourceBitmap.height))
                                    3 -> localQuad.copy(bottomLeft = bmpPt.clampWithin(sourceBitmap.width, sourceBitmap.height))
                                    else -> localQuad
                                }
                                // The callback fires only on an actual change, so a finger resting
                                // still or pinned at the image edge reports nothing.
                                if (updated != localQuad) {
                                    localQuad = updated
                                    currentOnQuadChanged(updated)
                                }
                            }
                            // All changes are consumed whenever a pointer is pressed, including
                            // gestures that missed every handle, so other pointer handlers see
                            // them as consumed.
                            event.changes.forEach { it.consume() }
                        }
                    } while (event.changes.any { it.pressed })

                    // 触摸抬起，收起放大镜
                    activeHandleIndex = -1
                    activeTouchOffset = null
                    // The end of every gesture reports false with `Offset.Zero` and zero sizes,
                    // even when no drag began.
                    currentOnDragStateChanged(false, Offset.Zero, 0f, 0f)
                }
            }
    ) {
        val canvasW = size.width
        val canvasH = size.height
        
        // 精准计算原图在 Canvas 居中显示的偏移与缩放比
        val (scale, offsetX, offsetY) = computeScaleAndOffset(canvasW, canvasH, sourceBitmap.width.toFloat(), sourceBitmap.height.toFloat())
        
        // 绘制底层原图底图
        drawImage(
            image = imageBitmap,
            dstOffset = IntOffset(offsetX.toInt(), offsetY.toInt()),
            dstSize = IntSize((sourceBitmap.width * scale).toInt(), (sourceBitmap.height * scale).toInt())
        )
        
        // 将 Bitmap 坐标转换为画布实际坐标辅助函数
        fun bmpToScreen(p: ScanPoint) = Offset(p.x * scale + offsetX, p.y * scale + offsetY)
        
        // This uses the same mapping as the gesture's `handles`, so drawn corners and hit targets
        // coincide.
        val pTL = bmpToScreen(localQuad.topLeft)
        val pTR = bmpToScreen(localQuad.topRight)
        val pBR = bmpToScreen(localQuad.bottomRight)
        val pBL = bmpToScreen(localQuad.bottomLeft)
        
        // 绘制裁剪区域遮罩
        val path = Path().apply {
            moveTo(pTL.x, pTL.y)
            lineTo(pTR.x, pTR.y)
            lineTo(pBR.x, pBR.y)
            lineTo(pBL.x, pBL.y)
            close()
        }
        
        // The fill is drawn before the stroke, so the border stays on top.
        drawPath(path, OverlayQuadFill) // 半透明青色
        drawPath(path, Teal400, style = Stroke(2.5.dp.toPx())) // 高亮边框
        
        // 绘制四角手柄 (Handles)
        val handleRadius = 15.dp.toPx()
        val handles = listOf(pTL, pTR, pBR, pBL)
        handles.forEachIndexed { idx, pos ->
            val isSelected = idx == activeHandleIndex
            // The grabbed handle is 1.3 times larger (15dp becomes 19.5dp). Each handle is three
            // concentric circles: a dark ring 2.5dp wider, a colored disc, and a white core 4dp
            // smaller.
            val r = if (isSelected) handleRadius * 1.3f else handleRadius
            // 描边阴影与背景
            drawCircle(Slate950, radius = r + 2.5f.dp.toPx(), center = pos)
            drawCircle(if (isSelected) Emerald500 else Teal500, radius = r, center = pos)
            drawCircle(Color.White, radius = r - 4.dp.toPx(), center = pos) // 中心高光
        }
        
        // 绘制悬浮精密放大镜 (Magnifier Loupe)
        if (activeHandleIndex != -1 && activeTouchOffset != null) {
            // The loupe magnifies around the stored corner in bitmap space. After clamping, this
            // can differ from the point under the finger.
            val activePt = localQuad.points[activeHandleIndex]
            val loupeRadius = 64.dp.toPx()
            val yOffsetAboveFinger = 90.dp.toPx()
            
            // 放大镜在屏幕显示中心坐标：优先上方，边界处智能翻转到下方
            val rawCenterY = activeTouchOffset!!.y - loupeRadius - yOffsetAboveFinger
            // The loupe center sits 154dp (radius plus 90dp) above the finger. If its top would
            // come within 16dp of the canvas top, it moves the same distance below. For example, a
            // finger at 200dp gives a raw center of 46dp, whose top at -18dp triggers the flip to
            // 354dp.
            val flippedCenterY = if (rawCenterY - loupeRadius < 16.dp.toPx()) {
                activeTouchOffset!!.y + loupeRadius + yOffsetAboveFinger
            } else {
                rawCenterY
            }
            
            // Horizontally, the loupe is held at least 16dp from both side edges.
            val loupeCenter = Offset(
                x = activeTouchOffset!!.x.coerceIn(16.dp.toPx() + loupeRadius, canvasW - 16.dp.toPx() - loupeRadius),
                y = flippedCenterY
            )
            
            // 放大镜内放大倍数 2.5 倍
            val magScale = 2.5f
            // The loupe diameter divided by `scale` gives its size in bitmap pixels. Dividing
            // again by 2.5 magnifies the window 2.5 times relative to the canvas view. For
            // example, a 384px diameter at scale 0.5 gives 768 bitmap px, then 307.2.
            val cropSize = (loupeRadius * 2f) / scale / magScale
            val cropHalf = cropSize / 2f
            
            // 计算原图中要放大的子区域并做边界防护
            val srcX = (activePt.x - cropHalf).coerceIn(0f, maxOf(0f, sourceBitmap.width - cropSize))
            val srcY = (activePt.y - cropHalf).coerceIn(0f, maxOf(0f, sourceBitmap.height - cropSize))
            // The size is trimmed only when the bitmap is smaller than `cropSize`. The trimmed
            // region is still stretched over the full loupe, so magnification then differs by
            // axis.
            val actualSrcW = minOf(cropSize, sourceBitmap.width - srcX)
            val actualSrcH = minOf(cropSize, sourceBitmap.height - srcY)
            
            val loupePath = Path().apply {
                addOval(Rect(loupeCenter.x - loupeRadius, loupeCenter.y - loupeRadius, loupeCenter.x + loupeRadius, loupeCenter.y + loupeRadius))
            }
            
            drawCircle(Slate950, radius = loupeRadius + 3.dp.toPx(), center = loupeCenter) // 外层描边阴影
            
            // 蒙版裁切原图并画放大像素
            clipPath(loupePath) {
                // This skips drawing when the source region has no area.
                if (actualSrcW > 0 && actualSrcH > 0) {
                    drawImage(
                        image = imageBitmap,
                        srcOffset = IntOffset(srcX.roundToInt(), srcY.roundToInt()),
                        srcSize = IntSize(actualSrcW.roundToInt(), actualSrcH.roundToInt()),
                        dstOffset = IntOffset((loupeCenter.x - loupeRadius).roundToInt(), (loupeCenter.y - loupeRadius).roundToInt()),
                        dstSize = IntSize((loupeRadius * 2).roundToInt(), (loupeRadius * 2).roundToInt())
                    )
                }
            }
            
            // 画放大镜边框
            drawCircle(Teal400, radius = loupeRadius, center = loupeCenter, style = Stroke(3.dp.toPx())) // 内圈玻璃描边
            
            // 绘制瞄准中心线
            val crossHalf = 14.dp.toPx()
            // Only the width of this `Stroke` is used, as `strokeWidth` for both cross lines.
            val crossStroke = Stroke(1.5.dp.toPx())
            drawLine(Teal400, Offset(loupeCenter.x - crossHalf, loupeCenter.y), Offset(loupeCenter.x + crossHalf, loupeCenter.y), strokeWidth = crossStroke.width)
            drawLine(Teal400, Offset(loupeCenter.x, loupeCenter.y - crossHalf), Offset(loupeCenter.x, loupeCenter.y + crossHalf), strokeWidth = crossStroke.width)
            drawCircle(Color.White, radius = 2.5.dp.toPx(), center = loupeCenter) // 中心高光点
        }
    }
}

// 私有辅助：根据 Canvas 大小与 Bitmap 尺寸计算缩放比例、水平/垂直偏移
private fun computeScaleAndOffset(canvasW: Float, canvasH: Float, bmpW: Float, bmpH: Float): Triple<Float, Float, Float> {
    // The smaller ratio fits the whole bitmap inside the canvas, and the leftover space is split
    // evenly. For example, a 1080x1920 canvas and a 2160x2880 bitmap give scale 0.5, `offsetX` 0
    // and `offsetY` 240.
    val scale = minOf(canvasW / bmpW, canvasH / bmpH)
    val offsetX = (canvasW - bmpW * scale) / 2f
    val offsetY = (canvasH - bmpH * scale) / 2f
    return Triple(scale, offsetX, offsetY)
}
