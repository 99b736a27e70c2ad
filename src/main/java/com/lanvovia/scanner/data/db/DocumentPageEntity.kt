/*
 * Each row is one scanned page, linked to its session by sessionId. The sessionId index serves the
 * per-session page queries, and deleting the parent session cascades to its pages.
 */
package com.lanvovia.scanner.data.db

import androidx.room.Entity
import androidx.room.ForeignKey
import androidx.room.Index
import androidx.room.PrimaryKey
import com.lanvovia.scanner.data.model.ColorFilterType
import com.lanvovia.scanner.data.model.PageFormat

@Entity(
    tableName = "document_pages",
    foreignKeys = [
        ForeignKey(
            entity = DocumentSessionEntity::class,
            parentColumns = ["id"],
            childColumns = ["sessionId"],
            onDelete = ForeignKey.CASCADE
        )
    ],
    indices = [Index(value = ["sessionId"])]
)
/**
 * id defaults to 0 so Room assigns one on insert. pageIndex sets the order the DAO returns pages
 * in.
 */
data class DocumentPageEntity(
    @PrimaryKey(autoGenerate = true) val id: Long = 0,
    val sessionId: Long,
    val pageIndex: Int, // Order in document
    val rawImagePath: String,
    val processedImagePath: String, // Processed version
    val cropCoordinates: String,
    val rotationDegrees: Int,
    val filterType: ColorFilterType,
    val pageFormat: PageFormat,
    val recognizedText: String?
)
