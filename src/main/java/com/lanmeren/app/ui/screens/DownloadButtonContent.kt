/*
 * Fills a download button row with an icon, a 6 dp gap and a label that reflect one download's
 * state. The flags and the current item are fixed when the object is built, and each invoke call
 * emits its three children in order into the surrounding row.
 */
package com.lanmeren.app.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Check
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material.icons.filled.FileDownload
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.lanmeren.app.data.download.DownloadItem

internal class DownloadButtonContent(
    private val isDownloading: Boolean,
    private val isPaused: Boolean,
    private val currentDownload: DownloadItem?,
    private val isDownloaded: Boolean
) {
    @Composable
    operator fun invoke(scope: RowScope) {
        // Flags are checked in a fixed order: downloading beats paused, and paused beats
        // downloaded. The plain Download label shows only when all three are false, so
        // isDownloading and isDownloaded both true still shows Started.
        if (isDownloading) {
            Icon(
                Icons.Default.Check, "Started", modifier = Modifier.size(18.dp),
                tint = Color(0xFF00E676)
            )
            Spacer(modifier = Modifier.width(6.dp))
            Text("Started", color = Color(0xFF00E676), fontSize = 13.sp, fontWeight = FontWeight.Bold)
        } else if (isPaused) {
            Icon(Icons.Default.PlayArrow, "Resume", modifier = Modifier.size(18.dp), tint = Color(0xFFFFB300))
            Spacer(modifier = Modifier.width(6.dp))
            // The percentage comes from currentDownload when the label is drawn, and a null
            // currentDownload gives Resume (0%).
            Text(
                "Resume (${currentDownload?.progress ?: 0}%)",
                color = Color(0xFFFFB300), fontSize = 13.sp, fontWeight = FontWeight.Bold
            )
        } else if (isDownloaded) {
            // The Saved icon has no content description of its own, and the Saved text follows it
            // in the same row.
            Icon(
                Icons.Default.CheckCircle, null, modifier = Modifier.size(18.dp),
                tint = Color(0xFF00E676)
            )
            Spacer(modifier = Modifier.width(6.dp))
            Text("Saved", color = Color(0xFF00E676), fontSize = 13.sp, fontWeight = FontWeight.Bold)
        } else {
            // The idle state uses a larger 20 dp white icon and a SemiBold label, where the other
            // states use an 18 dp icon and a Bold label.
            Icon(
                Icons.Default.FileDownload, "Download",
                modifier = Modifier.size(20.dp), tint = Color.White
            )
            Spacer(modifier = Modifier.width(6.dp))
            Text(
                "Download",
                color = Color.White,
                fontSize = 13.sp,
                fontWeight = FontWeight.SemiBold
            )
        }
    }
}
