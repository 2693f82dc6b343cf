/*
 * Builds white label text for a button, chosen by whether the shared candidate list has entries;
 * reading the state here keeps the label current.
 */
package com.lanmeren.app.ui.player

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.graphics.Color

internal fun retryButtonLabel(
    candidates: MutableState<List<Pair<String, String>>>
): @Composable RowScope.() -> Unit = {
    Text(
        text = if (candidates.value.isNotEmpty()) "Retry Stream" else "Return to Details",
        color = Color.White
    )
}
