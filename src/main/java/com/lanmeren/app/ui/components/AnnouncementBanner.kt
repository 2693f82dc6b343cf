/*
 * Shows the remote config's announcement as a dismissible notice: an icon, the title and message,
 * an optional action link that opens the announcement's URL, and a close button whose icon comes
 * from AnnouncementBannerSingletons. What dismissing means is left to the caller.
 */
package com.lanmeren.app.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Campaign
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.LocalUriHandler
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.lanmeren.app.data.config.AnnouncementConfig
import com.lanmeren.app.ui.theme.LanmerenBorder
import com.lanmeren.app.ui.theme.LanmerenFontFamily
import com.lanmeren.app.ui.theme.LanmerenRedBright
import com.lanmeren.app.ui.theme.LanmerenSurfaceElevated
import com.lanmeren.app.ui.theme.LanmerenTextPrimary
import com.lanmeren.app.ui.theme.LanmerenTextSecondary

/**
 * Draws [announcement]; the close button calls [onDismiss]. The action link appears only when the
 * announcement has an action URL.
 */
@Composable
fun AnnouncementBanner(
    announcement: AnnouncementConfig,
    onDismiss: () -> Unit
) {
    // LocalUriHandler.current can only be read during composition, so the handler is captured here
    // for the non-composable click lambda below to use.
    val uriHandler = LocalUriHandler.current
    // The clip and the border share one 12 dp rounded shape, so the background and outline corners
    // line up. End padding is 4 dp rather than 14 because the 32 dp close button fills the right
    // edge.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(12.dp))
            .background(LanmerenSurfaceElevated)
            .border(1.dp, LanmerenBorder, RoundedCornerShape(12.dp))
            .padding(start = 14.dp, top = 12.dp, bottom = 12.dp, end = 4.dp),
        verticalAlignment = Alignment.Top
    ) {
        // The null content description leaves this icon out of accessibility services, because the
        // title and message carry the meaning.
        Icon(
            imageVector = Icons.Default.Campaign,
            contentDescription = null,
            tint = LanmerenRedBright,
            modifier = Modifier.size(22.dp)
        )
        // Fixed gap between the icon and the text column.
        Spacer(modifier = Modifier.width(10.dp))
        // weight(1f) gives the text column whatever width is left after the icon, spacer and close
        // button, so a long message wraps instead of pushing the close button out of the row.
        Column(modifier = Modifier.weight(1f)) {
            // A null or blank title drops both the title text and its 4 dp spacer, so the message
            // moves up to the top of the column.
            announcement.title?.takeIf { it.isNotBlank() }?.let { title ->
                Text(title, color = LanmerenTextPrimary, fontSize = 14.sp, fontWeight = FontWeight.Bold, fontFamily = LanmerenFontFamily)
                Spacer(modifier = Modifier.height(4.dp))
            }
            // A null message becomes an empty string, so this Text is composed whether or not a
            // message is set.
            Text(announcement.message.orEmpty(), color = LanmerenTextSecondary, fontSize = 13.sp, fontFamily = LanmerenFontFamily)
            // Copying the URL into a local lets the null-or-blank check below apply to the same
            // value that the click passes to openUri.
            val actionUrl = announcement.actionUrl
            // A null or blank URL hides the whole action link, spacer included.
            if (!actionUrl.isNullOrBlank()) {
                // Separates the action link from the message.
                Spacer(modifier = Modifier.height(8.dp))
                // Only a null actionText falls back to "Learn More"; a blank one is shown as it
                // is. runCatching discards any exception from openUri, so a URL that cannot be
                // opened leaves the banner unchanged.
                Text(
                    announcement.actionText ?: "Learn More",
                    color = LanmerenRedBright,
                    fontSize = 13.sp,
                    fontWeight = FontWeight.Bold,
                    modifier = Modifier.clickable { runCatching { uriHandler.openUri(actionUrl) } }
                )
            }
        }
        // The close button calls onDismiss directly and takes its icon from the shared lambda.
        IconButton(
            onClick = onDismiss,
            modifier = Modifier.size(32.dp),
            content = AnnouncementBannerSingletons.DismissIcon
        )
    }
}
