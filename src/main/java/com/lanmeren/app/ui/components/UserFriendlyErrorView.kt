/*
 * Shows a load failure as a centred notice: an icon, the message in plain words (raw technical text
 * is passed through ErrorSanitizer, so already friendly text shows as it is) and a Retry button that
 * hands control back to the caller.
 */
package com.lanmeren.app.ui.components

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CloudOff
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
import com.lanmeren.app.ui.theme.LanmerenFontFamily
import com.lanmeren.app.ui.theme.LanmerenRed
import com.lanmeren.app.ui.theme.LanmerenTextMuted
import com.lanmeren.app.ui.theme.LanmerenTextPrimary
import com.lanmeren.app.util.ErrorSanitizer

/**
 * Stateless: the caller owns both the message and the retry action, and nothing here clears the
 * error or reloads anything, so all recovery work lives in onRetry.
 */
@Composable
fun UserFriendlyErrorView(
    message: String,
    onRetry: () -> Unit,
    modifier: Modifier = Modifier
) {
    // The 32dp padding is applied after the caller's modifier, so any size the caller sets
    // includes it. Centring only shows when the caller gives the column more room than its content
    // needs.
    Column(
        modifier = modifier.padding(32.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.Center
    ) {
        // With a null contentDescription, accessibility services skip the icon and announce only
        // the message and the button.
        Icon(
            imageVector = Icons.Default.CloudOff,
            contentDescription = null,
            tint = LanmerenTextMuted,
            modifier = Modifier.size(56.dp)
        )
        Spacer(modifier = Modifier.height(16.dp))
        // Sanitising runs on every recomposition and only changes what is displayed; the caller's
        // message string itself is left as it was.
        Text(
            text = ErrorSanitizer.sanitizeRawString(message),
            color = LanmerenTextPrimary,
            fontSize = 15.sp,
            fontFamily = LanmerenFontFamily,
            textAlign = TextAlign.Center
        )
        Spacer(modifier = Modifier.height(20.dp))
        // The button is never disabled, so each tap calls onRetry again, even while an earlier
        // retry may still be running.
        Button(
            onClick = onRetry,
            colors = ButtonDefaults.buttonColors(containerColor = LanmerenRed)
        ) {
            Text(text = "Retry", color = LanmerenTextPrimary, fontWeight = FontWeight.Bold, fontFamily = LanmerenFontFamily)
        }
    }
}
