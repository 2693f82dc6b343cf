/*
 * Draws the icon and label inside a download button's row, showing the chosen quality's resolution
 * label and estimated size.
 */
package com.lanmeren.app.ui.components

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.FileDownload
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.lanmeren.app.data.download.DownloadQualityOption

@Composable
internal fun RowScope.DownloadButtonContent(
    selectedQuality: DownloadQualityOption?,
) {
    // The icon has no content description, so the text label beside it carries the meaning for
    // accessibility.
    Icon(
        imageVector = Icons.Default.FileDownload,
        contentDescription = null,
        modifier = Modifier.size(22.dp),
    )
    Spacer(Modifier.width(8.dp))
    // When no option is selected, the label falls back to "1080p" with empty parentheses, giving
    // "Download 1080p ()". A missing size also leaves the parentheses empty.
    Text(
        text = "Download ${selectedQuality?.resolutionLabel ?: "1080p"} (${selectedQuality?.estimatedSize ?: ""})",
        fontSize = 15.sp,
        fontWeight = FontWeight.Bold,
    )
}
