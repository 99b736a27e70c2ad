/*
 * Wraps the empty-session banner in a full-width rounded Surface with a light fill and a thin
 * border. Its padding matches the session cards listed below it.
 */
package com.lanvovia.scanner.ui.dashboard

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

internal class EmptySessionBannerItem(
    private val emptySessionCount: Int,
    private val viewModel: DashboardViewModel,
) {
    @Composable
    fun LazyItemScope.Content() {
        Surface(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 16.dp, vertical = 6.dp),
            shape = RoundedCornerShape(14.dp),
            color = Color(0xFFFFF1F2),
            border = BorderStroke(1.dp, Color(0xFFFECDD3)),
        ) {
            // The count and view model go through unchanged, and the Surface adds no behavior of
            // its own.
            EmptySessionBannerContent(emptySessionCount, viewModel)
        }
    }
}
