/*
 * Shows a login screen that lets a user sign in with Google or enter as a guest, and calls
 * onLoginSuccess once either succeeds. LoginScreen holds all UI state: two loading flags and an
 * error message. It passes that state to the top-level helper functions as setter lambdas, so the
 * helpers never read it back. triggerGoogleSignIn tries AuthManager.signInWithGoogle first. On a
 * failure that is not a cancellation, it starts the Google sign-in intent through the
 * activity-result launcher, whose callback takes the ID token and hands it to
 * completeGoogleSignIn. triggerGuestLogin runs the guest path, and a single infinite transition
 * animates the background glows and the logo.
 */
package com.lanmeren.app.ui.screens

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.widget.Toast
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.ActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.animation.core.FastOutSlowInEasing
import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.Send
import androidx.compose.material.icons.filled.AccountCircle
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.scale
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.google.android.gms.auth.api.signin.GoogleSignIn
import com.google.android.gms.common.api.ApiException
import com.lanmeren.app.LanmerenApplication
import com.lanmeren.app.R
import com.lanmeren.app.data.auth.AuthManager
import com.lanmeren.app.ui.theme.LanmerenBgBlack
import com.lanmeren.app.ui.theme.LanmerenRed
import com.lanmeren.app.ui.theme.LanmerenRedBright
import com.lanmeren.app.ui.theme.LanmerenTextSecondary
import com.lanmeren.app.util.ErrorSanitizer
import com.lanmeren.app.util.TelegramLauncher
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Login screen with Google sign-in, guest access and a Telegram help link,
 * drawn over an animated ambient glow background.
 */
@Composable
fun LoginScreen(
    onLoginSuccess: () -> Unit
) {
    // The helpers take this context for Toasts, for the Activity cast in triggerGoogleSignIn, for
    // reaching LanmerenApplication in completeGoogleSignIn, and for opening Telegram.
    val context = LocalContext.current
    // The scope is bound to the composition, so coroutines launched in it are cancelled when
    // LoginScreen leaves the composition.
    val scope = rememberCoroutineScope()

    // There is one flag per button so that each button shows its own spinner. Both buttons use
    // enabled = !isGoogleLoading && !isGuestLoading, so while either flow runs, neither button can
    // start another.
    var isGoogleLoading by remember { mutableStateOf(false) }
    var isGuestLoading by remember { mutableStateOf(false) }
    // A null value hides the error text. Each helper resets it to null before starting an attempt,
    // so a stale message never sits beside a fresh spinner.
    var errorMessage by remember { mutableStateOf<String?>(null) }

    // The launcher is registered during composition, and this callback runs when the Google
    // sign-in activity returns. triggerGoogleSignIn starts it only as a fallback, so
    // isGoogleLoading is still true when the callback begins.
    val googleSignInLauncher = rememberLauncherForActivityResult(
        contract = ActivityResultContracts.StartActivityForResult()
    ) { result ->
        if (result.resultCode == Activity.RESULT_OK) {
            // result.data may be null. Any failure then surfaces from getResult below rather than
            // here.
            val signInTask = GoogleSignIn.getSignedInAccountFromIntent(result.data)
            try {
                // getResult with an exception class throws that ApiException when the task failed.
                // That sends failures into the catch block instead of returning a value.
                @Suppress("DEPRECATION")
                val account = signInTask.getResult(ApiException::class.java)
                // A null account gives a null token, which the blank check below handles the same
                // way as an empty token.
                val idToken = account?.idToken
                // Without a usable token there is nothing to upload, so the spinner is cleared, a
                // generic message is shown, and the lambda returns early.
                if (idToken.isNullOrBlank()) {
                    isGoogleLoading = false
                    errorMessage = "Sign-in could not be completed. Please try again."
                    return@rememberLauncherForActivityResult
                }

                // The spinner stays on during the token upload; completeGoogleSignIn clears it on
                // both outcomes.
                isGoogleLoading = true
                // completeGoogleSignIn is not a suspend function and starts its own coroutine in
                // another scope. This launch only makes the call, so cancelling the screen's scope
                // does not stop the upload.
                scope.launch {
                    completeGoogleSignIn(
                        idToken = idToken,
                        isLoading = { isGoogleLoading = it },
                        context = context,
                        onLoginSuccess = onLoginSuccess,
                        onError = { errorMessage = it }
                    )
                }
            } catch (e: ApiException) {
                // formatAuthError may return null. In that case errorMessage keeps the null set by
                // triggerGoogleSignIn, and the failure only shows as the button returning to its
                // idle label.
                isGoogleLoading = false
                val msg = ErrorSanitizer.formatAuthError(e)
                if (msg != null) errorMessage = msg
            }
        } else {
            // Any result code other than RESULT_OK, such as RESULT_CANCELED after a back press,
            // only resets the spinner and shows no message.
            isGoogleLoading = false
        }
    }

    // Every animated value below uses RepeatMode.Reverse, so each float swings back and forth
    // between its initial and target value instead of jumping back to the start.
    val infiniteTransition = rememberInfiniteTransition(label = "login_ambient_transition")
    // glowAlpha runs from 0.18 to 0.38 in 3200 ms each way, a 6400 ms round trip. The middle
    // gradient stop of the top glow uses 0.6 times this value, so it ranges from about 0.108 to
    // 0.228.
    val glowAlpha by infiniteTransition.animateFloat(
        initialValue = 0.18f,
        targetValue = 0.38f,
        animationSpec = infiniteRepeatable(
            animation = tween(durationMillis = 3200, easing = FastOutSlowInEasing),
            repeatMode = RepeatMode.Reverse
        ),
        label = "glow1_alpha"
    )

    // The top glow box scales from 0.9 to 1.15 on a linear 4000 ms leg, so its drawn size of 420
    // dp varies between about 378 dp and 483 dp. The label is used only for animation tooling.
    val glow2Scale by infiniteTransition.animateFloat(
        initialValue = 0.9f,
        targetValue = 1.15f,
        animationSpec = infiniteRepeatable(
            animation = tween(durationMillis = 4000, easing = LinearEasing),
            repeatMode = RepeatMode.Reverse
        ),
        label = "glow1_scale"
    )

    // glow3Alpha drives only the bottom-end glow. Its middle stop is multiplied by 0.8, giving
    // roughly 0.096 to 0.224 against the inner stop's 0.12 to 0.28.
    val glow3Alpha by infiniteTransition.animateFloat(
        initialValue = 0.12f,
        targetValue = 0.28f,
        animationSpec = infiniteRepeatable(
            animation = tween(durationMillis = 3800, easing = FastOutSlowInEasing),
            repeatMode = RepeatMode.Reverse
        ),
        label = "glow2_alpha"
    )

    // At 1.035 the 88 dp logo tile draws about 91 dp wide, a gentle pulse with a 2200 ms leg.
    val logoBreathing by infiniteTransition.animateFloat(
        initialValue = 1.0f,
        targetValue = 1.035f,
        animationSpec = infiniteRepeatable(
            animation = tween(durationMillis = 2200, easing = FastOutSlowInEasing),
            repeatMode = RepeatMode.Reverse
        ),
        label = "logo_scale"
    )

    // The system-bar paddings come after the background, so the black fill reaches under the
    // status and navigation bars while the children stay clear of them.
    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(LanmerenBgBlack)
            .statusBarsPadding()
            .navigationBarsPadding()
    ) {
        // The top glow sits 60 dp above the top-centre position. scale is a draw-time transform,
        // so the box still takes 420 dp in layout while its drawn size pulses.
        Box(
            modifier = Modifier
                .size(420.dp)
                .align(Alignment.TopCenter)
                .offset(y = (-60).dp)
                .scale(glow2Scale)
                .background(
                    brush = Brush.radialGradient(
                        colors = listOf(
                            LanmerenRed.copy(alpha = glowAlpha),
                            Color(0x33FF007A).copy(alpha = glowAlpha * 0.6f),
                            Color.Transparent
                        )
                    )
                )
        )

        // The bottom glow is pushed 60 dp right and 80 dp down from the bottom-end corner, so part
        // of it falls outside the visible area. It has no scale animation, only the glow3Alpha
        // fade.
        Box(
            modifier = Modifier
                .size(340.dp)
                .align(Alignment.BottomEnd)
                .offset(x = 60.dp, y = 80.dp)
                .background(
                    brush = Brush.radialGradient(
                        colors = listOf(
                            Color(0xFF800020).copy(alpha = glow3Alpha),
                            Color(0xFF260507).copy(alpha = glow3Alpha * 0.8f),
                            Color.Transparent
                        )
                    )
                )
        )

        // SpaceBetween spreads the three children, which are the top spacer, the header group and
        // the button group. This pins the spacer to the top and the buttons to the bottom, and
        // leaves the header between them with equal gaps.
        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(horizontal = 26.dp, vertical = 24.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
            verticalArrangement = Arrangement.SpaceBetween
        ) {
            Spacer(modifier = Modifier.height(10.dp))

            Column(
                horizontalAlignment = Alignment.CenterHorizontally,
                verticalArrangement = Arrangement.Top,
                modifier = Modifier.fillMaxWidth()
            ) {
                // Modifiers apply in the order written. scale comes first so that the clip,
                // gradient fill, border and shadow all breathe together with the icon.
                Box(
                    modifier = Modifier
                        .size(88.dp)
                        .scale(logoBreathing)
                        .clip(RoundedCornerShape(24.dp))
                        .background(
                            brush = Brush.linearGradient(
                                colors = listOf(Color(0xFF2C0609), Color(0xFF140103))
                            )
                        )
                        .border(
                            width = 1.5.dp,
                            brush = Brush.linearGradient(
                                colors = listOf(LanmerenRedBright, Color(0x44FF2A3C))
                            ),
                            shape = RoundedCornerShape(24.dp)
                        )
                        .then(
                            Modifier.shadow(
                                elevation = 20.dp,
                                spotColor = LanmerenRedBright
                            )
                        ),
                    contentAlignment = Alignment.Center
                ) {
                    Icon(
                        painter = painterResource(id = R.drawable.ic_lanmeren_logo),
                        contentDescription = "LanmeRen Logo",
                        tint = LanmerenRedBright,
                        modifier = Modifier.size(54.dp)
                    )
                }

                Spacer(modifier = Modifier.height(22.dp))

                Row(
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.Center
                ) {
                    Text(
                        text = "LANMEREN",
                        style = MaterialTheme.typography.headlineLarge.copy(
                            color = Color.White,
                            fontSize = 34.sp,
                            fontWeight = FontWeight.Black,
                            letterSpacing = 2.5.sp
                        )
                    )
                    // The 14 dp bottom padding lifts the small dot toward the top of the
                    // wordmark's line, since the Row centres it vertically.
                    Box(
                        modifier = Modifier
                            .padding(start = 4.dp, bottom = 14.dp)
                            .size(7.dp)
                            .clip(CircleShape)
                            .background(LanmerenRedBright)
                    )

                    Spacer(modifier = Modifier.width(10.dp))

                    // The padding comes after the background, so it sits inside the gradient pill
                    // around the badge text.
                    Box(
                        modifier = Modifier
                            .clip(RoundedCornerShape(6.dp))
                            .background(
                                brush = Brush.horizontalGradient(
                                    colors = listOf(Color(0xFFE50914), Color(0xFFFF2A3C))
                                )
                            )
                            .padding(horizontal = 7.dp, vertical = 3.dp)
                    ) {
                        Text(
                            text = "4K VIP",
                            style = MaterialTheme.typography.labelSmall.copy(
                                color = Color.White,
                                fontSize = 10.sp,
                                fontWeight = FontWeight.Black,
                                letterSpacing = 1.sp
                            )
                        )
                    }
                }

                Spacer(modifier = Modifier.height(10.dp))

                Text(
                    text = "Stream Unlimited Movies, Series & Live TV",
                    style = MaterialTheme.typography.bodyMedium.copy(
                        color = LanmerenTextSecondary,
                        fontSize = 13.5.sp,
                        fontWeight = FontWeight.Normal
                    ),
                    textAlign = TextAlign.Center
                )
            }

            Column(
                horizontalAlignment = Alignment.CenterHorizontally,
                verticalArrangement = Arrangement.Top,
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(bottom = 14.dp)
            ) {
                // The error text is composed only when a message exists. The `?: ""` only
                // satisfies the non-null type, because a delegated state read cannot be
                // smart-cast.
                if (errorMessage != null) {
                    Text(
                        text = errorMessage ?: "",
                        color = Color(0xFFFF5252),
                        textAlign = TextAlign.Center,
                        style = MaterialTheme.typography.bodySmall.copy(
                            fontSize = 12.sp,
                            fontWeight = FontWeight.Medium
                        ),
                        modifier = Modifier.padding(bottom = 12.dp)
                    )
                }

                // The launcher is passed along so that triggerGoogleSignIn can fall back to the
                // intent-based flow when AuthManager.signInWithGoogle fails.
                Button(
                    onClick = {
                        triggerGoogleSignIn(
                            context = context,
                            scope = scope,
                            isLoading = { isGoogleLoading = it },
                            errorMessage = { errorMessage = it },
                            onLoginSuccess = onLoginSuccess,
                            launcher = googleSignInLauncher
                        )
                    },
                    enabled = !isGoogleLoading && !isGuestLoading,
                    modifier = Modifier
                        .fillMaxWidth()
                        .height(52.dp),
                    shape = RoundedCornerShape(14.dp),
                    colors = ButtonDefaults.buttonColors(
                        containerColor = Color.White,
                        contentColor = Color.Black
                    ),
                    elevation = ButtonDefaults.buttonElevation(defaultElevation = 6.dp)
                ) {
                    // While loading, the spinner and the "Signing in..." text replace the label.
                    // The disabled state keeps the button from being pressed again.
                    if (isGoogleLoading) {
                        CircularProgressIndicator(
                            modifier = Modifier.size(20.dp),
                            color = Color.Black,
                            strokeWidth = 2.dp
                        )
                        Spacer(modifier = Modifier.width(8.dp))
                        Text(
                            text = "Signing in...",
                            style = MaterialTheme.typography.bodyMedium.copy(
                                color = Color.Black,
                                fontWeight = FontWeight.SemiBold
                            )
                        )
                    } else {
                        Text(
                            text = "Continue with Google",
                            style = MaterialTheme.typography.bodyMedium.copy(
                                color = Color.Black,
                                fontWeight = FontWeight.SemiBold,
                                fontSize = 15.sp
                            )
                        )
                    }
                }

                Spacer(modifier = Modifier.height(12.dp))

                // The guest button shares the same enabled rule as the Google button, so neither
                // can start while the other's flow is running.
                OutlinedButton(
                    onClick = {
                        triggerGuestLogin(
                            scope = scope,
                            isGuestLoading = { isGuestLoading = it },
                            errorMessage = { errorMessage = it },
                            context = context,
                            onLoginSuccess = onLoginSuccess
                        )
                    },
                    enabled = !isGoogleLoading && !isGuestLoading,
                    modifier = Modifier
                        .fillMaxWidth()
                        .height(50.dp),
                    shape = RoundedCornerShape(14.dp),
                    colors = ButtonDefaults.outlinedButtonColors(
                        containerColor = Color(0xFF161821),
                        contentColor = Color.White
                    ),
                    border = ButtonDefaults.outlinedButtonBorder.copy(
                        width = 0.85.dp,
                        brush = Brush.horizontalGradient(
                            colors = listOf(Color(0x44FFFFFF), Color(0x22FFFFFF))
                        )
                    )
                ) {
                    // The guest button swaps its icon and label for a spinner, mirroring the
                    // Google button.
                    if (isGuestLoading) {
                        CircularProgressIndicator(
                            modifier = Modifier.size(20.dp),
                            color = Color.White,
                            strokeWidth = 2.dp
                        )
                        Spacer(modifier = Modifier.width(8.dp))
                        Text(
                            text = "Entering as Guest...",
                            style = MaterialTheme.typography.bodyMedium.copy(
                                color = Color.White,
                                fontWeight = FontWeight.SemiBold
                            )
                        )
                    } else {
                        Icon(
                            imageVector = Icons.Default.AccountCircle,
                            contentDescription = "Guest",
                            modifier = Modifier.size(19.dp),
                            tint = Color(0xFFAEB4C6)
                        )
                        Spacer(modifier = Modifier.width(8.dp))
                        Text(
                            text = "Continue as Guest",
                            style = MaterialTheme.typography.bodyMedium.copy(
                                color = Color.White,
                                fontWeight = FontWeight.SemiBold,
                                fontSize = 14.5.sp
                            )
                        )
                    }
                }

                Spacer(modifier = Modifier.height(20.dp))

                // clip comes before clickable, which bounds the ripple to the rounded shape. The
                // padding comes after clickable, so the touch area includes the padded space
                // around the icon and text.
                Row(
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.Start,
                    modifier = Modifier
                        .clip(RoundedCornerShape(8.dp))
                        .clickable {
                            // Opening Telegram is left entirely to TelegramLauncher, and it works
                            // whatever the loading state is.
                            TelegramLauncher.openTelegram(context)
                        }
                        .padding(horizontal = 10.dp, vertical = 4.dp)
                ) {
                    Icon(
                        imageVector = Icons.AutoMirrored.Filled.Send,
                        contentDescription = "Telegram",
                        tint = Color(0xFF2AABEE),
                        modifier = Modifier.size(14.dp)
                    )
                    Spacer(modifier = Modifier.width(6.dp))
                    Text(
                        text = "Need help? Join LanmeRen Telegram",
                        style = MaterialTheme.typography.labelSmall.copy(
                            color = Color(0xFF2AABEE),
                            fontSize = 11.sp,
                            fontWeight = FontWeight.SemiBold
                        )
                    )
                }
            }
        }
    }
}

/**
 * Called from the launcher callback with a token already checked as non-blank; it reports the
 * outcome only through its lambdas.
 */
private fun completeGoogleSignIn(
    idToken: String,
    isLoading: (Boolean) -> Unit,
    context: Context,
    onLoginSuccess: () -> Unit,
    onError: (String) -> Unit
) {
    // The cast requires the application class to be LanmerenApplication; any other type throws
    // ClassCastException here.
    val app = context.applicationContext as LanmerenApplication
    // The upload runs in applicationScope rather than in the composition scope the caller used, so
    // it is not a child of that scope and is not cancelled with it.
    app.applicationScope.launch {
        // Both branches clear the loading flag before the callback. On success the spinner goes
        // off just before onLoginSuccess runs; on failure it goes off just before the error text
        // is set.
        val success = app.uploadPendingGoogleIdToken(idToken)
        if (success) {
            isLoading(false)
            onLoginSuccess()
        } else {
            isLoading(false)
            onError("We couldn't finish signing you in. Please try again.")
        }
    }
}

/**
 * This is the first step of the Google flow. It tries AuthManager.signInWithGoogle and only falls
 * back to the activity-result intent when that fails for a reason other than cancellation.
 */
private fun triggerGoogleSignIn(
    context: Context,
    scope: CoroutineScope,
    isLoading: (Boolean) -> Unit,
    errorMessage: (String?) -> Unit,
    onLoginSuccess: () -> Unit,
    launcher: ManagedActivityResultLauncher<Intent, ActivityResult>
) {
    // AuthManager needs an Activity, but LocalContext can be a non-Activity context. In that case
    // the function shows a Toast and returns before touching the loading or error state.
    val activity = context as? Activity
    if (activity == null) {
        Toast.makeText(context, "Please try again", Toast.LENGTH_SHORT).show()
        return
    }

    // Loading is set and the error cleared before launching, so the UI updates at once instead of
    // waiting for the coroutine to start.
    isLoading(true)
    errorMessage(null)

    scope.launch {
        // signInWithGoogle returns a Result. On success it carries a user whose displayName goes
        // into the welcome Toast.
        val result = AuthManager.signInWithGoogle(activity)

        if (result.isSuccess) {
            isLoading(false)
            val user = result.getOrNull()
            Toast.makeText(context, "Welcome to LanmeRen, ${user?.displayName}!", Toast.LENGTH_SHORT).show()
            onLoginSuccess()
        } else {
            // A null exception or a null message becomes "", which never contains "cancel" and so
            // takes the fallback path. For example, a message of "User cancelled the flow" matches
            // and only clears the spinner.
            val ex = result.exceptionOrNull()
            val msg = ex?.message ?: ""

            // A user cancellation only clears the spinner; other failures fall back to the sign-in intent.
            if (msg.contains("cancel", ignoreCase = true)) {
                isLoading(false)
            } else {
                // When an intent is available, isLoading stays true while the sign-in activity is
                // shown. The launcher callback in LoginScreen is then responsible for clearing it.
                val intent = AuthManager.getGoogleSignInIntent(activity)
                if (intent != null) {
                    launcher.launch(intent)
                } else {
                    // Without a fallback intent, the flow ends here with a sanitized error.
                    // formatAuthError accepts the possibly null exception.
                    isLoading(false)
                    errorMessage(ErrorSanitizer.formatAuthError(ex))
                }
            }
        }
    }
}

/**
 * This runs the guest flow. It uses the same setter-lambda contract as triggerGoogleSignIn but has
 * no fallback path.
 */
private fun triggerGuestLogin(
    scope: CoroutineScope,
    isGuestLoading: (Boolean) -> Unit,
    errorMessage: (String?) -> Unit,
    context: Context,
    onLoginSuccess: () -> Unit
) {
    isGuestLoading(true)
    errorMessage(null)

    scope.launch {
        val result = AuthManager.signInAsGuest()
        // The loading flag is cleared once, before the result is inspected. This differs from the
        // Google path, where each branch clears it separately.
        isGuestLoading(false)

        // Success shows a Toast and then hands control to onLoginSuccess.
        if (result.isSuccess) {
            val user = result.getOrNull()
            Toast.makeText(context, "Browsing as Guest", Toast.LENGTH_SHORT).show()
            onLoginSuccess()
        }
        // For a kotlin Result, exceptionOrNull is non-null exactly when isSuccess is false. So at
        // most one of this block and the success block above runs.
        val guestEx = result.exceptionOrNull()
        if (guestEx != null) {
            // The exception and a fallback text both go to ErrorSanitizer.format, and whatever it
            // returns becomes the visible message.
            errorMessage(ErrorSanitizer.format(guestEx, "Unable to start guest session. Please check your internet."))
        }
    }
}
