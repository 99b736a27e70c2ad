/*
 * Holds the crop screen's fixed top-bar and button content as top-level composable lambdas, so
 * each lambda is created once and the same instance is reused wherever it is passed. The title,
 * back icon and rotate icon take no receiver. The reset and auto contents have a RowScope
 * receiver, so they fit slots that expect row content, such as a Material button's content.
 */
package com.lanvovia.scanner.ui.crop

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.AutoFixHigh
import androidx.compose.material.icons.filled.CropRotate
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * Singleton Composable lambdas for the crop screen.
 */

// TopBar title
internal val adjustBoundariesTitle = @Composable {
    // Color is fixed to white rather than read from the theme, so the title stays white whatever
    // the bar's background.
    Text(
        text = "Adjust Boundaries",
        color = Color.White,
        fontSize = 18.sp,
        fontWeight = FontWeight.SemiBold
    )
}

// TopBar back icon
internal val backIcon = @Composable {
    // The auto-mirrored arrow flips to point right in right-to-left layouts; "Back" is what screen
    // readers announce, since the icon has no visible label.
    Icon(
        imageVector = Icons.AutoMirrored.Filled.ArrowBack,
        contentDescription = "Back",
        tint = Color.White
    )
}

// Rotate icon
internal val rotateIcon = @Composable {
    // It is described as "Rotate" for accessibility, unlike the reset and auto icons, whose
    // description is null because their Text already labels them.
    Icon(
        imageVector = Icons.Default.CropRotate,
        contentDescription = "Rotate",
        tint = Color.White
    )
}

// Reset button icon + label
internal val resetButtonContent: @Composable RowScope.() -> Unit = {
    Icon(
        imageVector = Icons.Default.Refresh,
        contentDescription = null,
        modifier = Modifier.padding(end = 4.dp)
    )
    Text("Reset")
}

// Auto-detect button icon + label
internal val autoButtonContent: @Composable RowScope.() -> Unit = {
    Icon(
        imageVector = Icons.Default.AutoFixHigh,
        contentDescription = null,
        modifier = Modifier.padding(end = 4.dp)
    )
    Text("Auto")
}
