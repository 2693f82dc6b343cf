/*
 * Renders one cell of an episode grid as a callable object that a lazy grid invokes once per
 * index, looking up the episode and comparing that index with the pager's current page. The
 * current cell gets the bright red fill, a stronger border, heavier number text and a PLAYING
 * label, while the other cells get a dark fill and a faint border. A tap runs a click action built
 * from the shared coroutine scope, pager state, index and sheet-visibility state.
 */
package com.lanmeren.app.ui.player

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.foundation.pager.PagerState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.lanmeren.app.data.model.EpisodeInfo
import com.lanmeren.app.ui.theme.LanmerenRedBright
import kotlinx.coroutines.CoroutineScope

/**
 * items must hold an entry for every index the grid asks for, because the lookup below does no
 * bounds check.
 */
internal fun ShortTvEpisodeItem(
    items: List<EpisodeInfo>,
    pagerState: PagerState,
    coroutineScope: CoroutineScope,
    showEpisodesSheet: MutableState<Boolean>,
): @Composable LazyGridItemScope.(Int) -> Unit = { index ->
        val ep = items[index]
        // The highlight follows the pager's current page rather than any episode field, so index 3
        // is marked only while currentPage is 3.
        val isCurrent = index == pagerState.currentPage
        // The click lambda is kept across recompositions and is rebuilt only when the scope, the
        // pager state or the index changes.
        val onClick: () -> Unit = remember(
            coroutineScope,
            pagerState,
            index
        ) {
            ShortTvEpisodeScrollAction(
                coroutineScope,
                pagerState,
                index,
                showEpisodesSheet
            )
        }
        Box(
            modifier = Modifier
                .aspectRatio(1.2f)
                .clip(RoundedCornerShape(10.dp))
                .background(if (isCurrent) LanmerenRedBright else Color(0xFF222634))
                .border(
                    width = if (isCurrent) 1.5.dp else 1.dp,
                    color = Color.White.copy(if (isCurrent) 0.6f else 0.08f),
                    shape = RoundedCornerShape(10.dp)
                )
                .clickable(onClick = onClick),
            contentAlignment = Alignment.Center
        ) {
            Column(horizontalAlignment = Alignment.CenterHorizontally) {
                Text(
                    ep.ep.toString(),
                    color = Color.White,
                    fontSize = 15.sp,
                    fontWeight = if (isCurrent) FontWeight.Black else FontWeight.Bold,
                )
                if (isCurrent) {
                    Text(
                        "PLAYING",
                        color = Color.White.copy(0.9f),
                        fontSize = 8.sp,
                        fontWeight = FontWeight.ExtraBold
                    )
                }
            }
        }
}
