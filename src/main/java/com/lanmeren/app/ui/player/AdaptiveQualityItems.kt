/*
 * Builds the rows of a video-quality picker inside a lazy list, one for each (label, height) pair
 * in adaptiveVideoQualities. A row counts as selected when its height equals
 * selectedAdaptiveHeight, and that flag sets its fill, border, badge colour, text weight and check
 * mark. Tapping a row passes the player, the shared state holders and the row's height and label
 * to selectAdaptiveQuality, then closes the settings sheet. All state lives in MutableState
 * holders passed in by the caller, so changes made there show up in these rows on the next
 * composition.
 */
package com.lanmeren.app.ui.player

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Check
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.media3.exoplayer.ExoPlayer

import com.lanmeren.app.ui.theme.LanmerenBorder
import com.lanmeren.app.ui.theme.LanmerenCard
import com.lanmeren.app.ui.theme.LanmerenRed
import com.lanmeren.app.ui.theme.LanmerenRedBright
import com.lanmeren.app.ui.theme.LanmerenSurface
import com.lanmeren.app.ui.theme.LanmerenTextPrimary
import com.lanmeren.app.ui.theme.LanmerenTextSecondary

/**
 * An extension on LazyListScope, so it must be called from inside a lazy list's content block; it
 * adds items to that list rather than emitting a layout of its own.
 */
internal fun LazyListScope.adaptiveQualityItems(
    player: ExoPlayer,
    adaptiveVideoQualities: MutableState<List<Pair<String, Int>>>,
    selectedAdaptiveHeight: MutableIntState,
    bufferingMessage: MutableState<String>,
    isBuffering: MutableState<Boolean>,
    isSettingsSheetOpen: MutableState<Boolean>
) {
                        // The row count and each pair both come from the current list value, and
                        // an empty list adds no rows at all.
                        items(adaptiveVideoQualities.value.size) { index ->
                            val pair = adaptiveVideoQualities.value[index]
                            val qualityLabel = pair.first
                            val height = pair.second
                            // Selection matches by height alone, so if two entries share a height
                            // both draw as selected; with selectedAdaptiveHeight at 720, the pair
                            // ("720p", 720) is the highlighted one.
                            val isSelected = height == selectedAdaptiveHeight.intValue
                            
                            Row(
                                modifier = Modifier
                                    .fillMaxWidth()
                                    .clip(RoundedCornerShape(12.dp))
                                    .background(if (isSelected) LanmerenRed.copy(alpha = 0.18f) else LanmerenCard)
                                    .border(0.75.dp, if (isSelected) LanmerenRedBright else LanmerenBorder, RoundedCornerShape(12.dp))
                                    .clickable {
                                        // The row's own height and label are captured here; the
                                        // quality is applied first, and the sheet is closed only
                                        // afterwards.
                                        selectAdaptiveQuality(player, selectedAdaptiveHeight, bufferingMessage, isBuffering, height, qualityLabel)
                                        isSettingsSheetOpen.value = false
                                    }
                                    .padding(horizontal = 16.dp, vertical = 12.dp),
                                horizontalArrangement = Arrangement.SpaceBetween,
                                verticalAlignment = Alignment.CenterVertically
                            ) {
                                Row(verticalAlignment = Alignment.CenterVertically) {
                                    // Small badge that holds the raw label text and is filled
                                    // bright red when the row is selected.
                                    Box(
                                        modifier = Modifier
                                            .clip(RoundedCornerShape(4.dp))
                                            .background(if (isSelected) LanmerenRedBright else LanmerenSurface)
                                            .padding(horizontal = 6.dp, vertical = 2.dp)
                                    ) {
                                        Text(
                                            qualityLabel,
                                            style = MaterialTheme.typography.labelSmall.copy(color = Color.White, fontWeight = FontWeight.Bold)
                                        )
                                    }
                                    Spacer(Modifier.width(12.dp))
                                    // The first matching test wins, in this order: 4K (any case)
                                    // or 2160, then 1080, 720, 480 and 360, then Auto (any case).
                                    // So "Auto (1080p)" reads "Full High Definition", and a label
                                    // such as "1440p" falls through to "Optimized Stream".
                                    Text(
                                        text = if (qualityLabel.contains("4k", true) || qualityLabel.contains("2160")) "Ultra HD 4K" else if (qualityLabel.contains("1080")) "Full High Definition" else if (qualityLabel.contains("720")) "High Definition" else if (qualityLabel.contains("480")) "Standard Quality" else if (qualityLabel.contains("360")) "Data Saver" else if (qualityLabel.contains("Auto", true)) "Automatic (Adaptive Bitrate)" else "Optimized Stream",
                                        style = MaterialTheme.typography.bodyMedium.copy(
                                            color = if (isSelected) LanmerenTextPrimary else LanmerenTextSecondary,
                                            fontWeight = if (isSelected) FontWeight.Bold else FontWeight.Normal
                                        )
                                    )
                                }
                                
                                // Only the selected row gets the check icon; other rows leave the
                                // right side empty.
                                if (isSelected) {
                                    Icon(Icons.Default.Check, contentDescription = "Active", modifier = Modifier.size(20.dp), tint = LanmerenRedBright)
                                }
                            }
                        }
}
