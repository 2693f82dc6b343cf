/*
 * Renders one row of an audio-track picker inside a lazy list. The card reads its option from a
 * shared list by position and writes its own index into a shared selected-index state when tapped.
 * Because every card reads that same state, a tap recomposes them all, and only the card whose
 * index matches gets the highlighted container, border colour and thicker border.
 * AudioOptionCardContent draws the inside of the card.
 */
package com.lanmeren.app.ui.components

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import com.lanmeren.app.data.download.DownloadAudioOption
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.material3.RadioButton
import androidx.compose.material3.RadioButtonDefaults
import androidx.compose.material3.Text
import androidx.compose.ui.Alignment
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp
import com.lanmeren.app.ui.theme.LanmerenTextMuted
import com.lanmeren.app.ui.theme.LanmerenTextPrimary

@Composable
internal fun LazyItemScope.AudioOptionItem(
    index: Int,
    audioOptions: MutableState<List<DownloadAudioOption>>,
    selectedAudioIndex: MutableIntState,
) {
    // The index must be within the bounds of audioOptions.value, or this lookup throws.
    val audio = audioOptions.value[index]
    // Selection is tracked by position only, so if the list is replaced, the same index stays
    // selected even when it now holds a different option.
    val isSelected = selectedAudioIndex.intValue == index
    Card(
        modifier = Modifier
            .fillMaxWidth()
            .padding(vertical = 3.dp)
            .clickable { selectedAudioIndex.intValue = index },
        colors = CardDefaults.cardColors(
            containerColor = if (isSelected) Color(0xFF0F2338) else Color(0xFF141822),
        ),
        border = BorderStroke(
            width = if (isSelected) 1.dp else 0.5.dp,
            color = if (isSelected) Color(0xFF29B6F6) else Color(0x18FFFFFF),
        ),
        shape = RoundedCornerShape(10.dp),
    ) {
        AudioOptionCardContent(
            isSelected = isSelected,
            index = index,
            audio = audio,
            selectedAudioIndex = selectedAudioIndex,
        )
    }
}

/**
 * The inside of one audio edition's card: a radio mark, the language and, for the title itself,
 * "Original release".
 */
@Composable
internal fun AudioOptionCardContent(
    isSelected: Boolean,
    index: Int,
    audio: DownloadAudioOption,
    selectedAudioIndex: MutableIntState
) {
    Row(Modifier.fillMaxWidth().padding(horizontal = 8.dp, vertical = 4.dp), verticalAlignment = Alignment.CenterVertically) {
        RadioButton(
            selected = isSelected,
            onClick = { selectedAudioIndex.intValue = index },
            colors = RadioButtonDefaults.colors(selectedColor = Color(0xFF29B6F6), unselectedColor = LanmerenTextMuted)
        )
        Column(Modifier.weight(1f)) {
            Text(audio.languageLabel, color = LanmerenTextPrimary, fontSize = 14.sp, fontWeight = if (isSelected) FontWeight.Bold else FontWeight.Medium)
            if (audio.isDefault) {
                Text("Original release", color = LanmerenTextMuted, fontSize = 11.sp)
            }
        }
    }
}
