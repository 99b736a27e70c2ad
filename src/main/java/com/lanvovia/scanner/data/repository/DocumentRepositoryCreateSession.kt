package com.lanvovia.scanner.data.repository

import com.lanvovia.scanner.data.db.DocumentSessionEntity
import com.lanvovia.scanner.data.model.CaptureMode

internal suspend fun DocumentRepository.createSessionBlock(title: String, mode: CaptureMode): Long {
    // One clock reading is passed twice, so both of those fields start out with the identical
    // value.
    val now = System.currentTimeMillis()
    val session = DocumentSessionEntity(
        0L,
        title,
        now,
        now,
        0,
        null,
        mode,
        false,
        null,
        null,
        false,
        "All"
    )
    return dao.insertSession(session)
}
