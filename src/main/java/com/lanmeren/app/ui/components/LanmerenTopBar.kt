/*
 * The main scaffold's top bar: the LANMEREN wordmark, then the Telegram community and Live TV
 * actions and the account button (AuthProfileButton), which opens the profile card.
 */
package com.lanmeren.app.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.Send
import androidx.compose.material.icons.filled.LiveTv
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.lanmeren.app.ui.theme.LanmerenBgBlack
import com.lanmeren.app.ui.theme.LanmerenFontFamily
import com.lanmeren.app.ui.theme.LanmerenRedBright
import com.lanmeren.app.ui.theme.LanmerenTextPrimary

/**
 * The two actions go to the caller's callbacks; the account button takes no arguments and handles
 * its own clicks through AuthProfileButton.
 */
@Composable
fun LanmerenTopBar(
    onTelegramClick: () -> Unit,
    onLiveTvClick: () -> Unit
) {
    // Background comes before statusBarsPadding, so the black fills the area behind the status bar
    // while the content sits just below it.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .background(LanmerenBgBlack)
            .statusBarsPadding()
            .padding(start = 20.dp, end = 12.dp, top = 6.dp, bottom = 6.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // The weight makes the wordmark take all the free width, which pushes the icons and
        // account button against the end edge.
        Text(
            text = "LANMEREN",
            color = LanmerenRedBright,
            fontSize = 22.sp,
            fontWeight = FontWeight.Black,
            fontFamily = LanmerenFontFamily,
            letterSpacing = 1.5.sp,
            modifier = Modifier.weight(1f)
        )
        // The icon is auto-mirrored, so it flips in right-to-left layouts.
        IconButton(onClick = onTelegramClick) {
            Icon(imageVector = Icons.AutoMirrored.Filled.Send, contentDescription = "Telegram", tint = LanmerenTextPrimary)
        }
        IconButton(onClick = onLiveTvClick) {
            Icon(imageVector = Icons.Default.LiveTv, contentDescription = "Live TV", tint = LanmerenTextPrimary)
        }
        Spacer(modifier = Modifier.width(4.dp))
        // Sits last, so the account button is always at the row's end edge, 4 dp from the Live TV
        // icon.
        AuthProfileButton()
    }
}
