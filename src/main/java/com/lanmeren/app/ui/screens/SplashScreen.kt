/*
 * Plays a timed splash animation and then hands control back through a callback. One coroutine
 * moves through a fixed timeline by flipping three state values: the visible letter count, the dot
 * flag and the tagline flag. The animated floats react to those flips, and the layout reads them
 * each frame to reveal the title, bounce in a red dot, fade in the tagline and pulse a glow behind
 * everything. The whole run takes about 2320 ms from first composition to the callback.
 */
package com.lanmeren.app.ui.screens

import androidx.compose.animation.core.FastOutSlowInEasing
import androidx.compose.animation.core.LinearOutSlowInEasing
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.Spring
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.spring
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.scale
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.lanmeren.app.ui.theme.LanmerenBgBlack
import com.lanmeren.app.ui.theme.LanmerenFontFamily
import com.lanmeren.app.ui.theme.LanmerenRed
import com.lanmeren.app.ui.theme.LanmerenRedBright
import com.lanmeren.app.ui.theme.LanmerenTextSecondary
import kotlinx.coroutines.delay

/**
 * The caller must navigate away inside onSplashFinished, because nothing here hides the screen
 * after the sequence ends. The callback fires once per entry into composition, and leaving
 * composition early cancels the timeline, so it never fires.
 */
@Composable
fun SplashScreen(onSplashFinished: () -> Unit) {
    // Counts how many leading letters of fullName are shown, from 0 up to its length. It starts at
    // 0, so the title is empty for the first 250 ms.
    var visibleCharCount by remember { mutableIntStateOf(0) }
    val fullName = "LANMEREN"

    // Animation States
    var isDotConnected by remember { mutableStateOf(false) }
    // Kept separate from isDotConnected so the tagline can fade in on its own, 300 ms after the
    // dot.
    var showTagline by remember { mutableStateOf(false) }

    // Dot Physics Animations
    val dotScaleAnim by animateFloatAsState(
        targetValue = if (isDotConnected) 1f else 0f,
        animationSpec = spring(dampingRatio = Spring.DampingRatioMediumBouncy, stiffness = Spring.StiffnessLow),
        label = "dot_scale"
    )

    // The alpha settles in 350 ms, but the scale spring settles more slowly, so the dot is fully
    // opaque while it is still bouncing.
    val dotAlphaAnim by animateFloatAsState(
        targetValue = if (isDotConnected) 1f else 0f,
        animationSpec = tween(durationMillis = 350, easing = LinearOutSlowInEasing),
        label = "dot_alpha"
    )

    // Changes only opacity, so the tagline's space stays reserved and the column never shifts when
    // it appears.
    val taglineAlphaAnim by animateFloatAsState(
        targetValue = if (showTagline) 1f else 0f,
        animationSpec = tween(durationMillis = 500, easing = FastOutSlowInEasing),
        label = "tagline_alpha"
    )

    // Ambient pulse glow behind logo
    val infiniteTransition = rememberInfiniteTransition(label = "splash_ambient")
    // Runs independently of the timeline, moving between 0.15 and 0.28 over 1200 ms each way,
    // which makes a 2400 ms breathing cycle.
    val ambientGlowAlpha by infiniteTransition.animateFloat(
        initialValue = 0.15f,
        targetValue = 0.28f,
        animationSpec = infiniteRepeatable(
            animation = tween(durationMillis = 1200, easing = FastOutSlowInEasing),
            repeatMode = RepeatMode.Reverse
        ),
        label = "glow_alpha"
    )

    // Orchestration Timeline Sequence
    LaunchedEffect(Unit) {
        // 1. Reveal LANMEREN letter by letter
        delay(250)
        // With six letters at 120 ms each, the reveal spans 720 ms and ends 970 ms after start.
        for (i in 1..fullName.length) {
            visibleCharCount = i
            delay(120)
        }

        // 2. Snap red dot into place with bounce spring
        delay(150)
        // This happens at 250 + 720 + 150 = 1120 ms. The medium-bouncy spring briefly overshoots
        // scale 1 before it settles.
        isDotConnected = true

        // 3. Fade in the tagline caption
        delay(300)
        // This happens at 1420 ms, and the callback follows 900 ms later, at 2320 ms.
        showTagline = true

        // 4. Short pause to let the user see the final logo
        delay(900)

        // Complete splash sequence
        onSplashFinished()
    }

    // The glow box comes first among the children, so it is drawn beneath the centred logo column.
    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(LanmerenBgBlack),
        contentAlignment = Alignment.Center
    ) {
        // Breathing radial background glow
        Box(
            modifier = Modifier
                .size(320.dp)
                .background(
                    brush = Brush.radialGradient(
                        colors = listOf(
                            LanmerenRed.copy(alpha = ambientGlowAlpha),
                            Color.Transparent
                        )
                    )
                )
        )

        // The title text widens with each revealed letter, so the centred row shifts left as it
        // grows.
        Column(
            horizontalAlignment = Alignment.CenterHorizontally,
            verticalArrangement = Arrangement.Center
        ) {
            // Main Logo Title Row
            Row(
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.Center
            ) {
                // Sliced progressive text reveal
                Text(
                    text = fullName.take(visibleCharCount),
                    style = TextStyle(
                        color = Color.White,
                        fontSize = 42.sp,
                        fontWeight = FontWeight.Black,
                        fontFamily = LanmerenFontFamily,
                        letterSpacing = 4.sp
                    )
                )

                // The dot keeps its 10 dp slot plus this gap even at scale 0, because scale and
                // alpha change only drawing, not layout.
                Spacer(modifier = Modifier.width(6.dp))

                // The Red Dot: scales in with a spring bounce
                Box(
                    modifier = Modifier
                        .size(10.dp)
                        .scale(dotScaleAnim)
                        .alpha(dotAlphaAnim)
                        .shadow(
                            elevation = 14.dp,
                            shape = CircleShape,
                            ambientColor = LanmerenRed,
                            spotColor = LanmerenRedBright
                        )
                        .background(LanmerenRedBright, CircleShape)
                )
            }

            // The tagline sets fontFamily to null, so it uses the default font rather than the
            // title font.
            Spacer(modifier = Modifier.height(14.dp))

            // Subtle text tagline
            Text(
                text = "STREAM UNLIMITED",
                modifier = Modifier.alpha(taglineAlphaAnim),
                style = TextStyle(
                    color = LanmerenTextSecondary.copy(alpha = 0.8f),
                    fontSize = 11.sp,
                    fontWeight = FontWeight.Bold,
                    fontFamily = null,
                    letterSpacing = 5.sp
                )
            )
        }
    }
}
