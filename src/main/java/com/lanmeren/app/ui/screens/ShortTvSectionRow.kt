/*
 * One short-drama section on the Short TV tab: a header with a pink-to-purple accent bar and the
 * section title, then a horizontal row of ShortTvVerticalCard cards. The row's items are drawn by
 * ShortTvSectionRowItem, keyed through ShortTvSectionRowItemKey.
 */
package com.lanmeren.app.ui.screens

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
import androidx.compose.foundation.shape.RoundedCornerShape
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
import com.lanmeren.app.ui.theme.LanmerenTextPrimary

/**
 * Draws [section]; a card's Play passes its item to [onPlayShort] and its Info to [onMovieClick].
 * An empty section draws nothing.
 */
@Composable
fun ShortTvSectionRow(
    section: CatalogSection,
    onPlayShort: (MovieItem) -> Unit,
    onMovieClick: (MovieItem) -> Unit
) {
    if (section.items.isEmpty()) return
    val rowItem = remember(section.items, onPlayShort, onMovieClick) {
        ShortTvSectionRowItem(section.items, onPlayShort, onMovieClick)
    }
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .padding(vertical = 10.dp)
    ) {
        Row(
            modifier = Modifier.padding(horizontal = 16.dp, vertical = 6.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            Box(
                modifier = Modifier
                    .width(4.dp)
                    .height(20.dp)
                    .clip(RoundedCornerShape(2.dp))
                    .background(Brush.verticalGradient(listOf(Color(0xFFFF007A), Color(0xFF7928CA))))
            )
            Spacer(modifier = Modifier.width(10.dp))
            Text(
                section.title,
                color = LanmerenTextPrimary,
                fontSize = 17.sp,
                fontWeight = FontWeight.ExtraBold,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis
            )
        }
        LazyRow(
            modifier = Modifier.padding(top = 8.dp),
            contentPadding = PaddingValues(horizontal = 16.dp),
            horizontalArrangement = Arrangement.spacedBy(12.dp)
        ) {
            // Keyed by detail path: the bundled dramas repeat ids under different titles and
            // paths, so an id key would not be unique within a row.
            items(
                section.items.size,
                key = ShortTvSectionRowItemKey({ it.detailSlug }, section.items),
                contentType = ShortTvSectionRowItemContentType(ShortTvSectionRowNullContentType, section.items)
            ) { index ->
                with(rowItem) { invoke(index) }
            }
        }
    }
}
