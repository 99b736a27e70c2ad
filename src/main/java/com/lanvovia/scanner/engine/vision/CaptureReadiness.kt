/*
 * Enumerates ten readiness states, from MANUAL through READY to COOLDOWN.
 */
package com.lanvovia.scanner.engine.vision

enum class CaptureReadiness { MANUAL, NO_BOUNDARY, EDGE_OF_FRAME, SAME_PAGE, HOLDING, MOTION, MOTION_RESET, FOCUS, READY, COOLDOWN }
