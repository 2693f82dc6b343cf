/*
 * Renders one catalog section as a titled horizontal strip of movie cards. Data flows one way: the
 * section's title drives the header styling, its items feed a lazily composed row of MovieCard
 * entries, and each card's tap calls back to the caller with that card's MovieItem. Nothing is
 * shared between sections apart from the theme colours, and the composable keeps no state beyond
 * one remembered callback per card.
 */
package com.lanmeren.app.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.lanmeren.app.data.model.CatalogSection
import com.lanmeren.app.data.model.MovieItem
import com.lanmeren.app.ui.theme.LanmerenRedBright
import com.lanmeren.app.ui.theme.LanmerenTextPrimary

/**
 * Emits a header above a scrolling card row for a non-empty section, and emits nothing at all when
 * the section has no items, so it takes up no space.
 */
@Composable
fun SectionRow(
    section: CatalogSection,
    onMovieClick: (MovieItem) -> Unit,
    modifier: Modifier = Modifier
) {
    // Don't render empty sections
    if (section.items.isEmpty()) return

    // The caller's modifier is applied first, and full width plus 12dp of vertical padding are
    // then added on top of it.
    Column(
        modifier = modifier
            .fillMaxWidth()
            .padding(vertical = 12.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {

        // This is a case-insensitive substring test, so titles such as "Trending shorts" or
        // "REELS" get the pink-to-purple bar, while every other title gets a two-stop gradient of
        // one colour, which looks like a solid red bar.
        val isShortOrReel = section.title.contains("Short", ignoreCase = true) ||
                            section.title.contains("Reel", ignoreCase = true)

        // ── Section Header ───────────────────────────────────────────────
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 20.dp, vertical = 6.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.Start
        ) {
            // Accent bar — red by default, pink-to-purple for Shorts/Reels
            Box(
                modifier = Modifier
                    .width(4.dp)
                    .height(20.dp)
                    .clip(RoundedCornerShape(2.dp))
                    .background(
                        brush = if (isShortOrReel) Brush.verticalGradient(
                            listOf(Color(0xFFFF007A), Color(0xFF7928CA))
                        ) else Brush.verticalGradient(
                            listOf(LanmerenRedBright, LanmerenRedBright)
                        )
                    )
            )
            // This sets a fixed 10dp gap between the accent bar and the title.
            Spacer(Modifier.width(10.dp))
            // The title keeps the titleLarge style but overrides its size, weight and spacing, and
            // it is cut to one line with an ellipsis so the header height stays constant.
            Text(
                text          = section.title,
                style         = MaterialTheme.typography.titleLarge.copy(
                    color         = LanmerenTextPrimary,
                    fontSize      = 18.sp,
                    fontWeight    = FontWeight.ExtraBold,
                    letterSpacing = (-0.3).sp
                ),
                maxLines  = 1,
                overflow  = TextOverflow.Ellipsis
            )
        }

        // ── Lazy Horizontal Row ──────────────────────────────────────────
        LazyRow(
            modifier              = Modifier.padding(top = 10.dp),
            contentPadding        = PaddingValues(horizontal = 20.dp),
            horizontalArrangement = Arrangement.spacedBy(14.dp)
        ) {
            // Lazy keys must be unique, so they use the detail path: the bundled short dramas
            // repeat ids under different titles and paths. A single contentType lets every card
            // reuse any other card's composition.
            items(
                items       = section.items,
                key         = { "${section.id}_${it.detailSlug}" },
                contentType = { "movie_card" }
            ) { movie ->
                // Keep the click callback stable while the movie and the callback stay the same
                val onCardClick = remember(movie, onMovieClick) { { onMovieClick(movie) } }
                // The remembered lambda passes this card's MovieItem to onMovieClick when the card
                // is tapped.
                MovieCard(
                    movie   = movie,
                    onClick = onCardClick
                )
            }
        }
    }
}
