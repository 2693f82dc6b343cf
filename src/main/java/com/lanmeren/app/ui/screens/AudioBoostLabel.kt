/*
 * Renders the current audio boost as a small bold percentage label; reading intValue inside the
 * composable makes the label recompose whenever the boost state changes.
 */
package com.lanmeren.app.ui.screens

import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

class AudioBoostLabel(
    private val audioBoostPercent: MutableIntState
) {
    @Composable
    operator fun invoke() {
        Text(
            text = "${audioBoostPercent.intValue}%",
            color = Color.Black,
            fontSize = 9.sp,
            fontWeight = FontWeight.Black,
            modifier = Modifier.padding(horizontal = 4.dp, vertical = 2.dp)
        )
    }
}
