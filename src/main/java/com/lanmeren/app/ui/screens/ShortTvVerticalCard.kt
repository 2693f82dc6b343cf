/*
 * One short drama as a tall poster card: the poster with its episode badge, the title and genre,
 * and two pills under them, Play (straight to the short-TV player) and Info (the detail page).
 * The card keeps no state; the caller binds both taps to its item.
 */
package com.lanmeren.app.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Info
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.lanmeren.app.data.model.MovieItem
import com.lanmeren.app.ui.components.BadgedPoster
import com.lanmeren.app.ui.theme.LanmerenBorder
import com.lanmeren.app.ui.theme.LanmerenRed
import com.lanmeren.app.ui.theme.LanmerenTextMuted
import com.lanmeren.app.ui.theme.LanmerenTextPrimary

/**
 * Draws [item]; the Play pill calls [onPlayClick] and the Info pill [onInfoClick]. Without a width
 * in [modifier] the card fills the width it is given.
 */
@Composable
fun ShortTvVerticalCard(
    item: MovieItem,
    onPlayClick: () -> Unit,
    onInfoClick: () -> Unit,
    modifier: Modifier = Modifier
) {
    // The caller's modifier goes on this outer Column only, so a width set there bounds the
    // poster, the texts and both pills; every inner piece starts from a fresh Modifier.
    Column(modifier = modifier) {
        // The item reaches BadgedPoster whole, with a 9:14 ratio and a 12 dp corner; the card
        // itself reads only the title and genre from it.
        BadgedPoster(item, aspectRatio = 9f / 14f, corner = 12.dp)
        Spacer(modifier = Modifier.height(6.dp))
        // The title wraps to at most two lines and ends in an ellipsis past that, so the text
        // block under the poster is at most two title lines plus one genre line.
        Text(
            item.displayTitle,
            color = LanmerenTextPrimary,
            fontSize = 12.sp,
            fontWeight = FontWeight.SemiBold,
            maxLines = 2,
            overflow = TextOverflow.Ellipsis
        )
        // genre is nullable, and a null genre draws no line at all, so a card without one is a
        // line shorter and its pills sit higher than its neighbours'.
        item.genre?.let { genre ->
            Text(genre, color = LanmerenTextMuted, fontSize = 10.sp, maxLines = 1, overflow = TextOverflow.Ellipsis)
        }
        Spacer(modifier = Modifier.height(6.dp))
        // Both pills take weight 1f in this Row, so they split what is left after the 6 dp gap
        // equally; a 120 dp card gives each pill 57 dp.
        Row(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
            // clip comes before background and clickable so the red fill and the press ripple stay
            // inside the 8 dp corners; padding comes after clickable, so the padded area also
            // takes the tap.
            Row(
                modifier = Modifier
                    .weight(1f)
                    .clip(RoundedCornerShape(8.dp))
                    .background(LanmerenRed)
                    .clickable(onClick = onPlayClick)
                    .padding(vertical = 6.dp),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.Center
            ) {
                // The icon has no description because the "Play" text beside it labels the pill;
                // the scaffold tests find the pill by that text.
                Icon(Icons.Default.PlayArrow, contentDescription = null, tint = LanmerenTextPrimary, modifier = Modifier.size(14.dp))
                Text("Play", color = LanmerenTextPrimary, fontSize = 11.sp, fontWeight = FontWeight.Bold)
            }
            // Same size, shape and modifier order as Play, but with no fill: only a 1 dp border
            // drawn in the same 8 dp shape as the clip.
            Row(
                modifier = Modifier
                    .weight(1f)
                    .clip(RoundedCornerShape(8.dp))
                    .border(1.dp, LanmerenBorder, RoundedCornerShape(8.dp))
                    .clickable(onClick = onInfoClick)
                    .padding(vertical = 6.dp),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.Center
            ) {
                // Like Play's icon, this one has no description; the "Info" text beside it carries
                // the label.
                Icon(Icons.Default.Info, contentDescription = null, tint = LanmerenTextPrimary, modifier = Modifier.size(14.dp))
                Text("Info", color = LanmerenTextPrimary, fontSize = 11.sp, fontWeight = FontWeight.Bold)
            }
        }
    }
}
