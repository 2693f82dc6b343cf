/*
 * Draws a small circular account button that tracks the current user from AuthManager, and a modal
 * card that shows that user's profile with a sign-out action. AuthProfileButton keeps a local
 * showDialog flag. A tap sets the flag only when a user exists, which composes UserProfileDialog,
 * and that dialog places UserProfileDialogContent inside a styled Card. Sign-out runs in a
 * coroutine tied to the button's composition, then closes the dialog and shows a toast.
 */
package com.lanmeren.app.ui.components

import android.widget.Toast
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.AccountCircle
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import coil.compose.AsyncImage
import com.lanmeren.app.data.auth.AuthManager
import com.lanmeren.app.data.auth.LanmerenUser
import com.lanmeren.app.ui.theme.LanmerenRedBright
import kotlinx.coroutines.launch

/**
 * A small round profile button.
 * Shows the profile photo or initial letter for signed-in users, or a generic icon for guests/unsigned.
 * Tapping opens a profile dialog with a sign-out option when a user is present.
 */
@Composable
fun AuthProfileButton(modifier: Modifier = Modifier) {
    // The context is captured during composition because the sign-out lambda and the toast need it
    // later, outside composition.
    val context = LocalContext.current
    // This scope follows the button's lifetime, so a sign-out still running when the button leaves
    // composition is cancelled.
    val scope = rememberCoroutineScope()
    // Collecting the flow recomposes the button and the dialog whenever the user changes. Because
    // user is a delegated property, the code below uses repeated !! rather than smart casts.
    val user by AuthManager.currentUser.collectAsState()
    // remember keeps the flag across recompositions only, so the dialog closes after a
    // configuration change.
    var showDialog by remember { mutableStateOf(false) }

    // Profile button
    Box(
        modifier = modifier
            .size(30.dp)
            .clip(CircleShape)
            .background(
                Brush.linearGradient(
                    listOf(
                        Color(0xFF260507),
                        Color(0xFF140204)
                    )
                )
            )
            .border(
                width = 1.dp,
                brush = Brush.linearGradient(
                    listOf(
                        LanmerenRedBright,
                        Color(0xFFFF4D5A).copy(alpha = 0.7f)
                    )
                ),
                shape = CircleShape
            )
            .clickable {
                // Taps with no user do nothing. Guests still open the dialog, because only null is
                // checked here.
                if (user != null) {
                    showDialog = true
                }
            },
        contentAlignment = Alignment.Center
    ) {
        // Guests take the same branch as having no user, so they get the generic icon rather than
        // a photo or initial.
        if (user != null && !user!!.isGuest) {
            // Signed in — show profile photo or initial letter
            if (!user!!.getPhotoUrl().isNullOrBlank()) {
                // The photo loads asynchronously and is cropped to fill the 30dp circle.
                AsyncImage(
                    model = user!!.getPhotoUrl(),
                    contentDescription = user!!.displayName,
                    modifier = Modifier
                        .fillMaxSize()
                        .clip(CircleShape),
                    contentScale = ContentScale.Crop
                )
            } else {
                // Show first initial
                val initial = user!!.displayName?.take(1)?.uppercase() ?: "U"
                // The initial is the first character of displayName, upper-cased: "alice" becomes
                // "A". A null displayName falls back to "U".
                Text(
                    text = initial,
                    style = MaterialTheme.typography.labelSmall.copy(
                        color = Color.White,
                        fontSize = 12.sp,
                        fontWeight = FontWeight.Bold
                    )
                )
            }
        } else {
            // Not signed in or guest — show generic account icon
            Icon(
                imageVector = Icons.Default.AccountCircle,
                contentDescription = "Profile",
                modifier = Modifier.size(18.dp),
                tint = Color.White.copy(alpha = 0.9f)
            )
        }
    }

    // Profile dialog
    if (showDialog && user != null) {
        // The null check also removes the dialog as soon as the user flow emits null, even before
        // showDialog is reset.
        UserProfileDialog(
            user = user!!,
            onDismiss = { showDialog = false },
            onSignOut = {
                scope.launch {
                    // Within the coroutine, the dialog closes and the toast appears only after
                    // this call returns.
                    AuthManager.signOut(context)
                    showDialog = false
                    Toast.makeText(context, "Signed out successfully", Toast.LENGTH_SHORT).show()
                }
            }
        )
    }
}

/**
 * Profile dialog for the given user, with a sign-out action.
 */
@Composable
fun UserProfileDialog(
    user: LanmerenUser,
    onDismiss: () -> Unit,
    onSignOut: () -> Unit
) {
    // A back press or a tap outside the card calls onDismiss, which clears the caller's showDialog
    // flag.
    Dialog(onDismissRequest = onDismiss) {
        Card(
            modifier = Modifier
                .fillMaxWidth()
                .border(
                    width = 0.75.dp,
                    brush = Brush.linearGradient(
                        listOf(LanmerenRedBright.copy(0.5f), Color(0x33FFFFFF))
                    ),
                    shape = RoundedCornerShape(18.dp)
                ),
            shape = RoundedCornerShape(18.dp),
            colors = CardDefaults.cardColors(containerColor = Color(0xFF14151B))
        ) {
            // The arguments are positional with onSignOut before onDismiss, so they must match
            // UserProfileDialogContent's parameter order.
            UserProfileDialogContent(user, onSignOut, onDismiss)
        }
    }
}

/**
 * The profile card's content: a close button, the avatar, the name, the e-mail (or the guest
 * label) and the sign-out button.
 */
@Composable
fun UserProfileDialogContent(
    user: LanmerenUser,
    onSignOut: () -> Unit,
    onDismiss: () -> Unit
) {
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .padding(20.dp),
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        IconButton(onClick = onDismiss, modifier = Modifier.align(Alignment.End), content = AuthComponentsSingletons.CloseIcon)
        AsyncImage(
            model = user.getPhotoUrl(),
            contentDescription = user.displayName,
            modifier = Modifier
                .size(72.dp)
                .clip(CircleShape)
                .background(Color(0xFF260507)),
            contentScale = ContentScale.Crop
        )
        Spacer(modifier = Modifier.height(14.dp))
        Text(
            text = user.displayName ?: "LanmeRen Member",
            color = Color.White,
            fontSize = 18.sp,
            fontWeight = FontWeight.Bold
        )
        Spacer(modifier = Modifier.height(4.dp))
        Text(
            text = if (user.isGuest) "Guest account" else user.email.orEmpty(),
            color = Color.Gray,
            fontSize = 13.sp
        )
        Spacer(modifier = Modifier.height(20.dp))
        Button(
            onClick = onSignOut,
            colors = ButtonDefaults.buttonColors(containerColor = LanmerenRedBright, contentColor = Color.White),
            content = AuthComponentsSingletons.SignOutButtonContent
        )
    }
}
