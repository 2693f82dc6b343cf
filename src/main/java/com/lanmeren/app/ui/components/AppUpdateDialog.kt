/*
 * The update prompt drawn over the root screen when the remote config names a newer version:
 * title, version, size and release notes, "Update Now" (opens the download link) and, unless the
 * update is forced, "Later". A forced prompt can't be dismissed by back or a tap outside.
 */
package com.lanmeren.app.ui.components

import android.content.Intent
import android.net.Uri
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.window.DialogProperties
import com.lanmeren.app.data.config.UpdateConfig
import com.lanmeren.app.ui.theme.LanmerenRed
import com.lanmeren.app.ui.theme.LanmerenSurface
import com.lanmeren.app.ui.theme.LanmerenTextPrimary
import com.lanmeren.app.ui.theme.LanmerenTextSecondary

/**
 * isForced is checked at every dismiss path, so onDismiss is never called while the update is
 * forced.
 */
@Composable
fun AppUpdateDialog(
    update: UpdateConfig,
    isForced: Boolean,
    onDismiss: () -> Unit
) {
    // Read during composition because the button's click lambda is not composable.
    val context = LocalContext.current
    // The onDismissRequest guard and the DialogProperties flags both depend on isForced. The body
    // lists only the parts that are present: with version "2.1" and notes "Fixes" but no size, it
    // reads "Version 2.1" then "Fixes" on separate lines.
    AlertDialog(
        onDismissRequest = { if (!isForced) onDismiss() },
        properties = DialogProperties(dismissOnBackPress = !isForced, dismissOnClickOutside = !isForced),
        containerColor = LanmerenSurface,
        title = {
            Text(text = update.title ?: "New Update Available", color = LanmerenTextPrimary, fontWeight = FontWeight.Bold)
        },
        text = {
            val details = listOfNotNull(
                update.latestVersionName?.let { "Version $it" },
                update.fileSize?.let { "Size: $it" },
                update.releaseNotes
            )
            Text(text = details.joinToString("\n"), color = LanmerenTextSecondary)
        },
        confirmButton = {
            Button(
                onClick = {
                    update.downloadUrl?.takeIf { it.isNotBlank() }?.let { url ->
                        try {
                            // A null or blank downloadUrl skips the launch. Otherwise NEW_TASK
                            // starts the viewer as a separate task, and the empty catch swallows a
                            // failure such as no app handling the link. Either way a non-forced
                            // dialog then closes, and a forced one stays open for another tap.
                            context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
                        } catch (_: Exception) {
                        }
                    }
                    if (!isForced) onDismiss()
                },
                colors = ButtonDefaults.buttonColors(containerColor = LanmerenRed, contentColor = Color.White),
                content = AppUpdateDialogSingletons.UpdateNowLabel
            )
        },
        dismissButton = if (isForced) null else {
            { TextButton(onClick = onDismiss, content = AppUpdateDialogSingletons.LaterLabel) }
        }
    )
}
