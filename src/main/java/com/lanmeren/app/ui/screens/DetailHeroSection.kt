/*
 * Draws the top of the detail screen as one lazy-list item, 380dp tall. A cover image fills the
 * box. Two gradient layers and a circular back button are stacked over it. Box draws its children
 * in declaration order, so each later layer paints over the earlier ones. The back button,
 * declared last, sits on top and receives taps.
 */
package com.lanmeren.app.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import coil.compose.AsyncImage
import coil.request.ImageRequest
import com.lanmeren.app.data.model.DetailResponse
import com.lanmeren.app.data.model.MovieItem
import com.lanmeren.app.ui.theme.LanmerenBgBlack
import com.lanmeren.app.ui.theme.LanmerenBorderSubtle
import com.lanmeren.app.ui.theme.LanmerenGlassOverlay

/** Full-bleed backdrop with gradient scrims and a back button. */
@Composable
internal fun LazyItemScope.DetailHeroSection(
    movie:       MovieItem,
    onBackClick: () -> Unit,
    detail:      MutableState<DetailResponse?>
) {
    // The fixed height gives the image, both scrims and the button the same bounds, since each of
    // them fills this box.
    Box(
        Modifier
            .fillMaxWidth()
            .height(380.dp)
    ) {
        // Poster background
        val cover = detail.value?.displayCover?.takeIf { it.isNotEmpty() }
            ?: movie.displayPoster
        // The context is read from composition here, because ImageRequest.Builder needs one.
        val ctx = LocalContext.current
        // The cover chosen above is used when detail has a non-empty displayCover. When
        // detail.value is null, or displayCover is null or "", it falls back to
        // movie.displayPoster. Crop scales the image to cover the whole box and trims the
        // overflow. Crossfade blends it in once it loads.
        AsyncImage(
            model = ImageRequest.Builder(ctx).data(cover).crossfade(true).build(),
            contentDescription = movie.displayTitle,
            modifier           = Modifier.fillMaxSize(),
            contentScale       = ContentScale.Crop
        )
        // Hero vignette: heavy at bottom, fades to solid
        Box(
            Modifier.fillMaxSize().background(
                Brush.verticalGradient(listOf(
                    Color.Black.copy(0.6f),   // top — slight dark
                    Color.Transparent,        // fade to clear
                    LanmerenBgBlack.copy(0.5f), // mid — darken
                    LanmerenBgBlack.copy(0.9f), // near bottom
                    LanmerenBgBlack             // bottom — solid
                ))
            )
        )
        // This scrim darkens the left edge at 0.7 alpha and the right edge at 0.4, leaving the
        // middle clear. It is drawn over the vertical vignette, so the two darkenings add up.
        Box(
            Modifier.fillMaxSize().background(
                Brush.horizontalGradient(listOf(
                    LanmerenBgBlack.copy(0.7f),
                    Color.Transparent,
                    LanmerenBgBlack.copy(0.4f)
                ))
            )
        )
        // Back button
        Box(
            modifier = Modifier
                .statusBarsPadding()
                .padding(16.dp)
                .size(42.dp)
                .clip(CircleShape)
                .background(LanmerenGlassOverlay)
                .border(0.75.dp, LanmerenBorderSubtle, CircleShape)
                .clickable { onBackClick() },
            contentAlignment = Alignment.Center
        ) {
            // The padding modifiers keep the button below the status bar. The clip comes before
            // the background and the clickable, so the glass fill and the touch ripple both stay
            // inside the 42dp circle.
            Icon(
                Icons.AutoMirrored.Filled.ArrowBack,
                contentDescription = "Back",
                modifier           = Modifier.size(20.dp),
                tint               = Color.White
            )
        }
    }
}
