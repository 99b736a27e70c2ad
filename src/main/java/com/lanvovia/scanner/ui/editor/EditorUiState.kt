package com.lanvovia.scanner.ui.editor

import com.lanvovia.scanner.data.model.ScanSession
import java.io.File

/**
 * UI state for the editor screen.
 */
data class EditorUiState(
    val session: ScanSession? = null,
    val isLoading: Boolean = true,
    val isInvalidSession: Boolean = false,
    val currentPageIndex: Int = 0,
    val isFilterTrayOpen: Boolean = false,
    val isCleanupMode: Boolean = false,
    val isResizeDialogOpen: Boolean = false,
    val isTitleDialogOpen: Boolean = false,
    val isExportingPdf: Boolean = false,
    val pdfExportComplete: Boolean = false,
    val exportedPdfFile: File? = null,
    val cleanupBrushColor: Int = android.graphics.Color.WHITE,
    val cleanupBrushRadiusDp: Float = 16f,
    val isOperationInProgress: Boolean = false,
    val isDigitizeDialogOpen: Boolean = false,
    val isExtractingOcr: Boolean = false,
    val ocrExtractedText: String = "",
    val error: String? = null
)
