/*
 * Replaces the whole app while the remote config says the servers are under maintenance: the
 * config's title and message and, when it allows retrying, a Retry button that asks the caller to
 * fetch the config again. The root screen changes by itself once maintenance is switched off.
 */
package com.lanmeren.app.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Build
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.lanmeren.app.data.config.MaintenanceConfig
import com.lanmeren.app.ui.theme.LanmerenBgBlack
import com.lanmeren.app.ui.theme.LanmerenFontFamily
import com.lanmeren.app.ui.theme.LanmerenRed
import com.lanmeren.app.ui.theme.LanmerenRedBright
import com.lanmeren.app.ui.theme.LanmerenTextPrimary
import com.lanmeren.app.ui.theme.LanmerenTextSecondary

/**
 * A null config shows MaintenanceConfig's own default title and message.
 */
@Composable
fun MaintenanceScreen(
    maintenanceConfig: MaintenanceConfig?,
    onRetry: () -> Unit
) {
    // Falls back to MaintenanceConfig() when the argument is null, so the reads below need no null
    // check on the config itself; title and message can still be null and get their own fallbacks.
    val config = maintenanceConfig ?: MaintenanceConfig()
    // Fills the screen with the black background and centres every child both ways, so the block
    // stays in the middle whatever the message length.
    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(LanmerenBgBlack)
            .padding(32.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.Center
    ) {
        // contentDescription is null, so accessibility services skip the decorative icon and read
        // only the title and message.
        Icon(
            imageVector = Icons.Default.Build,
            contentDescription = null,
            tint = LanmerenRedBright,
            modifier = Modifier.size(64.dp)
        )
        Spacer(modifier = Modifier.height(24.dp))
        // Only a null title falls back to the fixed English heading; an empty but non-null title
        // is shown as an empty line.
        Text(
            text = config.title ?: "Under Scheduled Maintenance",
            color = LanmerenTextPrimary,
            fontSize = 22.sp,
            fontWeight = FontWeight.Black,
            fontFamily = LanmerenFontFamily,
            textAlign = TextAlign.Center
        )
        Spacer(modifier = Modifier.height(12.dp))
        // orEmpty turns a null message into an empty Text, so the line and its spacing stay in the
        // layout instead of being dropped.
        Text(
            text = config.message.orEmpty(),
            color = LanmerenTextSecondary,
            fontSize = 14.sp,
            fontFamily = LanmerenFontFamily,
            textAlign = TextAlign.Center
        )
        // The spacer sits inside the condition, so without a Retry button no trailing gap is left
        // under the message.
        if (config.canRetry) {
            Spacer(modifier = Modifier.height(28.dp))
            // onRetry is passed straight through and the screen keeps no loading state, so every
            // tap calls it again.
            Button(
                onClick = onRetry,
                colors = ButtonDefaults.buttonColors(containerColor = LanmerenRed)
            ) {
                Text(text = "Retry", color = LanmerenTextPrimary, fontWeight = FontWeight.Bold, fontFamily = LanmerenFontFamily)
            }
        }
    }
}
