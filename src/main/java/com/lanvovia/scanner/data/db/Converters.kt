/*
 * Room stores the three enums as text holding each constant's name and turns that text back into
 * the enum when rows are read.
 */
package com.lanvovia.scanner.data.db

import androidx.room.TypeConverter
import com.lanvovia.scanner.data.model.CaptureMode
import com.lanvovia.scanner.data.model.ColorFilterType
import com.lanvovia.scanner.data.model.PageFormat

class Converters {
    @TypeConverter
    fun fromCaptureMode(mode: CaptureMode): String = mode.name

    @TypeConverter
    fun toCaptureMode(value: String): CaptureMode = try {
        CaptureMode.valueOf(value)
    } catch (e: Exception) {
        CaptureMode.DOCUMENT
    }

    @TypeConverter
    fun fromFilterType(filter: ColorFilterType): String = filter.name

    @TypeConverter
    fun toFilterType(value: String): ColorFilterType = try {
        ColorFilterType.valueOf(value)
    } catch (e: Exception) {
        ColorFilterType.MAGIC_COLOR
    }

    @TypeConverter
    fun fromPageFormat(format: PageFormat): String = format.name

    @TypeConverter
    fun toPageFormat(value: String): PageFormat = try {
        PageFormat.valueOf(value)
    } catch (e: Exception) {
        PageFormat.ORIGINAL
    }
}
