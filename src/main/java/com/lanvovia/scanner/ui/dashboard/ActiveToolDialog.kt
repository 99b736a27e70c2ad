/*
 * Enum of eight values naming dashboard tool dialogs, with NONE declared first (ordinal 0).
 */
package com.lanvovia.scanner.ui.dashboard

enum class ActiveToolDialog { NONE, WATERMARK, COMPRESSION, MERGE, SPLIT, ESIGN, RENAME, FOLDER_MOVE }
