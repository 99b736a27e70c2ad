/*
 * Keeps composable lambdas as fields of one object, so the same instances are reused wherever they
 * are passed as icon or label content. Each draws fixed content with theme colors.
 */
package com.lanvovia.scanner.ui.editor

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.Share
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import com.lanvovia.scanner.ui.theme.Slate950
import com.lanvovia.scanner.ui.theme.Teal400

internal object ComposableSingletonsEditorScreen {
    /**
     * The content descriptions are the text accessibility services announce for these icons.
     */
    val backIcon: @Composable () -> Unit = {
        Icon(
            imageVector = Icons.AutoMirrored.Filled.ArrowBack,
            contentDescription = "Back",
            tint = Color.White
        )
    }

    val shareIcon: @Composable () -> Unit = {
        Icon(
            imageVector = Icons.Default.Share, contentDescription = "Share",
            tint = Teal400,
        )
    }

    /**
     * The RowScope receiver lets this fill slots that supply a row scope, such as button content.
     */
    val backToLibraryLabel: @Composable RowScope.() -> Unit = {
        Text(
            "Back to Library",
            color = Slate950,
            fontWeight = FontWeight.Bold,
        )
    }
}
