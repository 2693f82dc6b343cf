/*
 * Draws one cast member as a fixed 76 dp column: a circular 68 dp avatar, a 6 dp gap, then a
 * single-line name and role. The instance holds the list, and each invoke call looks up its person
 * by index. That index must lie within the list, or the lookup throws before anything is drawn.
 */
package com.lanmeren.app.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import coil.compose.AsyncImage

import com.lanmeren.app.data.model.CastPerson
import com.lanmeren.app.ui.theme.LanmerenBorder
import com.lanmeren.app.ui.theme.LanmerenCard
import com.lanmeren.app.ui.theme.LanmerenTextMuted
import com.lanmeren.app.ui.theme.LanmerenTextPrimary

class CastItemContent(private val items: List<CastPerson>) {
    @Composable
    operator fun invoke(
        scope: LazyItemScope,
        index: Int,
    ) {
        val person = items[index]
        Column(
            modifier = Modifier.width(76.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            // Avatar: initial underneath, image drawn on top
            Box(
                modifier = Modifier
                    .size(68.dp)
                    .clip(CircleShape)
                    .background(LanmerenCard)
                    .border(1.dp, LanmerenBorder, CircleShape),
                contentAlignment = Alignment.Center
            ) {
                // The first character of the name is a placeholder, and an empty name gives empty
                // text, leaving just the card-coloured circle.
                Text(
                    person.name.take(1),
                    color = LanmerenTextPrimary,
                    fontSize = 22.sp,
                    fontWeight = FontWeight.Bold
                )
                // avatarUrl is preferred over the avatar's url. The image fills the box and is
                // cropped and clipped to the circle, so once drawn it covers the initial beneath
                // it.
                AsyncImage(
                    model = person.avatarUrl ?: person.avatar?.url,
                    contentDescription = person.name,
                    modifier = Modifier.fillMaxSize(),
                    contentScale = ContentScale.Crop
                )
            }
            Spacer(modifier = Modifier.height(6.dp))
            // Long names are cut to one line with an ellipsis, so a long name cannot push the role
            // text further down.
            Text(
                person.name,
                color = LanmerenTextPrimary,
                fontSize = 11.sp,
                fontWeight = FontWeight.Medium,
                overflow = TextOverflow.Ellipsis,
                maxLines = 1
            )
            // The character name is preferred over role, and Cast shows when neither is set. For
            // example, a null character with role Director gives Director.
            val role = person.character ?: person.role ?: "Cast"
            Text(
                role,
                color = LanmerenTextMuted,
                fontSize = 10.sp,
                overflow = TextOverflow.Ellipsis,
                maxLines = 1
            )
        }
    }
}
