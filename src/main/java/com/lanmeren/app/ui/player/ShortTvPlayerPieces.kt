/*
 * Defines small composable pieces as top-level values, so each is built once and reused. They are
 * a bold white retry label, a thin rounded translucent bar and a white close icon.
 */
package com.lanmeren.app.ui.player

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

@Suppress("ktlint:standard:function-naming")
internal val shortTvRetryEpisodeLabel: @Composable RowScope.() -> Unit = {
    Text(
        "Retry Episode",
        color = Color.White,
        fontWeight = FontWeight.Bold
    )
}

/**
 * Padding comes before width and height, so the 12dp above and below sits outside the bar. The Box
 * takes 38 by 28dp, but the clipped 30%-white background covers only the 38 by 4dp bar. The 2dp
 * radius is half the height, so the ends are fully round.
 */
internal val shortTvEpisodesSheetDragHandle: @Composable () -> Unit = {
    Box(
        modifier = Modifier
            .padding(vertical = 12.dp)
            .width(38.dp)
            .height(4.dp)
            .clip(RoundedCornerShape(2.dp))
            .background(Color.White.copy(alpha = 0.3f))
    )
}

/**
 * No size modifier is given, so the Icon falls back to its default size.
 */
internal val shortTvEpisodesSheetCloseIcon: @Composable () -> Unit = {
    Icon(
        imageVector = Icons.Filled.Close,
        contentDescription = "Close",
        tint = Color.White
    )
}
