/*
 * The large swipeable banner at the top of the catalogue screens. Each page shows one title over
 * its cover art with a small header label, a Play button and an Info button; a tap on the page
 * itself opens the title too. A row of dots under the pager shows the current page, and tapping a
 * dot animates the pager there through animateToPage.
 */
package com.lanmeren.app.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.pager.HorizontalPager
import androidx.compose.foundation.pager.rememberPagerState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Info
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil.compose.AsyncImage
import com.lanmeren.app.data.model.MovieItem
import com.lanmeren.app.ui.theme.LanmerenBgBlack
import com.lanmeren.app.ui.theme.LanmerenFontFamily
import com.lanmeren.app.ui.theme.LanmerenRed
import com.lanmeren.app.ui.theme.LanmerenRedBright
import com.lanmeren.app.ui.theme.LanmerenTextMuted
import com.lanmeren.app.ui.theme.LanmerenTextPrimary
import com.lanmeren.app.ui.theme.LanmerenTextSecondary
import kotlinx.coroutines.launch

/**
 * Pages through [items]. [headerTitle] is the small label above each title, Play calls
 * [onPlayClick] with the page's title, and Info or a tap on the page calls [onMovieClick].
 */
@Composable
fun HeroCarousel(
    items: List<MovieItem>,
    headerTitle: String,
    onPlayClick: (MovieItem) -> Unit,
    onMovieClick: (MovieItem) -> Unit
) {
    // The page count is read through the lambda, so the pager follows changes in the list's size;
    // an empty list gives zero pages and no dots.
    val pagerState = rememberPagerState(pageCount = { items.size })
    // animateToPage suspends, so each dot tap launches it in this scope, which is tied to the
    // carousel's composition.
    val scope = rememberCoroutineScope()

    Column(modifier = Modifier.fillMaxWidth()) {
        HorizontalPager(
            state = pagerState,
            modifier = Modifier
                .fillMaxWidth()
                .height(440.dp)
        ) { page ->
            val movie = items[page]
            // The Play and Info buttons inside take their own taps first, so a tap on a button
            // does not also trigger this handler.
            Box(
                modifier = Modifier
                    .fillMaxSize()
                    .clickable { onMovieClick(movie) }
            ) {
                // The landscape cover is preferred; items without one fall back to the poster.
                AsyncImage(
                    model = movie.coverUrl ?: movie.displayPoster,
                    contentDescription = null,
                    modifier = Modifier.fillMaxSize(),
                    contentScale = ContentScale.Crop
                )
                // Fades the art into the page background so the text stays readable.
                Box(
                    modifier = Modifier
                        .fillMaxSize()
                        .background(
                            Brush.verticalGradient(
                                listOf(Color.Transparent, LanmerenBgBlack.copy(alpha = 0.6f), LanmerenBgBlack)
                            )
                        )
                )
                // Anchored to the bottom, where the gradient is darkest, so the text lies over
                // near-solid background.
                Column(
                    modifier = Modifier
                        .align(Alignment.BottomStart)
                        .padding(horizontal = 20.dp, vertical = 16.dp)
                ) {
                    // The same header label appears on every page.
                    Text(
                        headerTitle,
                        color = LanmerenRedBright,
                        fontSize = 11.sp,
                        fontWeight = FontWeight.Black,
                        letterSpacing = 1.2.sp,
                        fontFamily = LanmerenFontFamily
                    )
                    Spacer(modifier = Modifier.height(6.dp))
                    Text(
                        movie.displayTitle,
                        color = LanmerenTextPrimary,
                        fontSize = 26.sp,
                        fontWeight = FontWeight.ExtraBold,
                        fontFamily = LanmerenFontFamily,
                        maxLines = 2,
                        overflow = TextOverflow.Ellipsis
                    )
                    // Genre and year, when the item has them, joined by a dot.
                    val meta = listOfNotNull(movie.genre, movie.year ?: movie.releaseDate).filter { it.isNotBlank() }.joinToString(" • ")
                    // Blank values are filtered out, so a genre of "Drama" with a year of "" shows
                    // just "Drama". A blank year does not fall back to releaseDate, because ?:
                    // only replaces null. If every value is missing or blank, both the spacer and
                    // the text are skipped.
                    if (meta.isNotEmpty()) {
                        Spacer(modifier = Modifier.height(4.dp))
                        Text(meta, color = LanmerenTextSecondary, fontSize = 12.sp, maxLines = 1, overflow = TextOverflow.Ellipsis)
                    }
                    Spacer(modifier = Modifier.height(14.dp))
                    Row(horizontalArrangement = Arrangement.spacedBy(10.dp)) {
                        Button(
                            onClick = { onPlayClick(movie) },
                            colors = ButtonDefaults.buttonColors(containerColor = LanmerenRed),
                            shape = RoundedCornerShape(10.dp)
                        ) {
                            Icon(Icons.Default.PlayArrow, contentDescription = null, tint = LanmerenTextPrimary)
                            Spacer(modifier = Modifier.width(6.dp))
                            Text("Play", color = LanmerenTextPrimary, fontWeight = FontWeight.Bold)
                        }
                        // Does the same as a tap on the page itself: both call onMovieClick with
                        // this page's item.
                        OutlinedButton(
                            onClick = { onMovieClick(movie) },
                            shape = RoundedCornerShape(10.dp)
                        ) {
                            Icon(Icons.Default.Info, contentDescription = null, tint = LanmerenTextPrimary)
                            Spacer(modifier = Modifier.width(6.dp))
                            Text("Info", color = LanmerenTextPrimary, fontWeight = FontWeight.Bold)
                        }
                    }
                }
            }
        }
        // One dot per page; the current page's dot is wider and red.
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(top = 10.dp),
            horizontalArrangement = Arrangement.Center
        ) {
            // currentPage is read during composition, so the dots recompose as the pager moves.
            items.indices.forEach { index ->
                val selected = pagerState.currentPage == index
                // The click handler comes after size and clip, so the tap area is the dot itself,
                // 6 by 6 dp or 18 by 6 dp, and does not include the 3 dp side padding.
                Box(
                    modifier = Modifier
                        .padding(horizontal = 3.dp)
                        .size(width = if (selected) 18.dp else 6.dp, height = 6.dp)
                        .clip(CircleShape)
                        .background(if (selected) LanmerenRedBright else LanmerenTextMuted)
                        .clickable { scope.launch { animateToPage(pagerState, index) } }
                )
            }
        }
    }
}
