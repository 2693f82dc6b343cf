/*
 * The Home screen's community banner: a card inviting the user to the LanmeRen Telegram channel.
 * A tap anywhere on it hands over to TelegramLauncher, which opens the app or the web link.
 */
package com.lanmeren.app.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.Send
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.lanmeren.app.ui.theme.LanmerenSurface
import com.lanmeren.app.ui.theme.LanmerenTextMuted
import com.lanmeren.app.util.TelegramLauncher

/** Telegram's brand blue, the same tint the login screen's help link uses. */
private val TelegramBlue = Color(0xFF2AABEE)

/**
 * Takes no parameters: the tap target is fixed to TelegramLauncher.openTelegram, so a caller only
 * decides where the banner goes.
 */
@Composable
fun TelegramCommunityBanner() {
    // The context is read during composition and captured by the click lambda below, which hands
    // it to the launcher on every tap.
    val context = LocalContext.current
    // Modifier order matters: the first padding spaces the card from its neighbours, then clip,
    // background and border share one 14 dp shape. clickable covers the whole card, and the last
    // padding insets the content inside the tappable area.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = 16.dp, vertical = 6.dp)
            .clip(RoundedCornerShape(14.dp))
            .background(LanmerenSurface)
            .border(1.dp, TelegramBlue.copy(alpha = 0.5f), RoundedCornerShape(14.dp))
            .clickable { TelegramLauncher.openTelegram(context) }
            .padding(horizontal = 16.dp, vertical = 13.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.SpaceBetween
    ) {
        // Decorative icon with no description; the texts beside it say what the banner is.
        Icon(
            imageVector = Icons.AutoMirrored.Filled.Send,
            contentDescription = null,
            tint = TelegramBlue,
            modifier = Modifier.size(22.dp)
        )
        Spacer(modifier = Modifier.width(12.dp))
        // The text column takes weight 1f, so it absorbs every bit of width the icon, the 12 dp
        // spacer and the Join label leave, and SpaceBetween has nothing left to spread.
        Column(modifier = Modifier.weight(1f)) {
            Text("Join LanmeRen on Telegram", color = Color.White, fontSize = 15.sp, fontWeight = FontWeight.Bold)
            Text("New releases, requests & help", color = LanmerenTextMuted, fontSize = 11.sp, maxLines = 1)
        }
        // "Join" is plain text, not a button of its own; a tap on it lands on the card's clickable
        // like any other spot.
        Text("Join", color = TelegramBlue, fontSize = 12.sp, fontWeight = FontWeight.Bold)
    }
}
