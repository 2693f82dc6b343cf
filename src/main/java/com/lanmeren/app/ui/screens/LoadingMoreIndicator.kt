/*
 * The small spinner shown at the end of a paged list while its next page loads.
 */
package com.lanmeren.app.ui.screens

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.lanmeren.app.ui.theme.LanmerenRedBright

/**
 * Takes no parameters and keeps no state; whether it appears is decided entirely by the caller,
 * which adds or leaves out this item.
 */
@Composable
fun LoadingMoreIndicator() {
    // Full width with centred content keeps the spinner in the middle however wide the list is,
    // and the 16 dp padding separates it from the last row.
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .padding(16.dp),
        contentAlignment = Alignment.Center
    ) {
        // The fixed 28 dp size and 2.5 dp stroke draw it smaller than the default
        // CircularProgressIndicator.
        CircularProgressIndicator(
            modifier = Modifier.size(28.dp),
            color = LanmerenRedBright,
            strokeWidth = 2.5.dp
        )
    }
}
