/*
 * Each row is one scan session. page_count is stored rather than counted from document_pages, and
 * folder defaults to "All".
 */
package com.lanvovia.scanner.data.db

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.PrimaryKey
import com.lanvovia.scanner.data.model.CaptureMode

/**
 * Only the first four fields get snake_case column names; the rest use their property names, which
 * is why the DAO queries pdfExportPath.
 */
@Entity(tableName = "document_sessions")
data class DocumentSessionEntity(
    @PrimaryKey(autoGenerate = true) val id: Long = 0,
    @ColumnInfo(name = "title") val title: String,
    @ColumnInfo(name = "created_at") val createdAt: Long,
    @ColumnInfo(name = "updated_at") val updatedAt: Long,
    @ColumnInfo(name = "page_count") val pageCount: Int,
    val pdfExportPath: String?,
    val captureMode: CaptureMode,
    val isFavorite: Boolean = false,
    val thumbnailPath: String? = null,
    val watermarkText: String? = null,
    val isProtected: Boolean = false,
    val folder: String = "All"
)
