/*
 * Draws one catalogue title as a tappable poster card: the poster in a rounded 2:3 frame with the
 * item's badge in its corner, and the title below it. The card keeps no state; the caller binds
 * the tap to its item.
 */
package com.lanmeren.app.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil.compose.AsyncImage
import com.lanmeren.app.data.model.MovieItem
import com.lanmeren.app.ui.theme.LanmerenCard
import com.lanmeren.app.ui.theme.LanmerenFontFamily
import com.lanmeren.app.ui.theme.LanmerenRed
import com.lanmeren.app.ui.theme.LanmerenTextPrimary

/**
 * A 120 dp wide poster card for [movie]; [onClick] fires on a tap anywhere on the card.
 */
@Composable
fun MovieCard(
    movie: MovieItem,
    onClick: () -> Unit
) {
    Column(
        modifier = Modifier
            .width(120.dp)
            .clickable(onClick = onClick)
    ) {
        BadgedPoster(movie, aspectRatio = 2f / 3f, corner = 10.dp)
        Spacer(modifier = Modifier.height(6.dp))
        Text(
            movie.displayTitle,
            color = LanmerenTextPrimary,
            fontSize = 12.sp,
            fontWeight = FontWeight.SemiBold,
            fontFamily = LanmerenFontFamily,
            maxLines = 2,
            overflow = TextOverflow.Ellipsis
        )
    }
}

/**
 * The item's poster, cropped to [aspectRatio], with its badge (for example "44 EPs") in the top-left
 * corner when it has one. Shared by the movie cards and the short-TV cards.
 */
@Composable
internal fun BadgedPoster(movie: MovieItem, aspectRatio: Float, corner: Dp) {
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .aspectRatio(aspectRatio)
            .clip(RoundedCornerShape(corner))
            .background(LanmerenCard)
    ) {
        AsyncImage(
            model = movie.displayPoster,
            contentDescription = null,
            modifier = Modifier.fillMaxSize(),
            contentScale = ContentScale.Crop
        )
        // The badge (for example "44 EPs") sits in the top-left corner when the item has one.
        movie.badge?.takeIf { it.isNotBlank() }?.let { badge ->
            Text(
                badge,
                color = LanmerenTextPrimary,
                fontSize = 9.sp,
                fontWeight = FontWeight.Bold,
                modifier = Modifier
                    .align(Alignment.TopStart)
                    .padding(6.dp)
                    .clip(RoundedCornerShape(4.dp))
                    .background(LanmerenRed)
                    .padding(horizontal = 5.dp, vertical = 2.dp)
            )
        }
    }
}
