/*
 * Draws the app's bottom navigation bar from a set of tab icons, each of which switches between a
 * selected and an unselected palette based on a single flag. NavTabItem wraps one icon in a pill:
 * it animates the icon scale, the label color and a small indicator bar, and picks the icon with
 * an exhaustive when over NavTab. LanmerenBottomNav lays out one item per NavTab value, using an
 * even Row when its measured width is 620dp or more and a scrolling LazyRow otherwise. Selection
 * is not stored here: the caller passes selectedTab and gets taps through onTabSelected, so the
 * highlight only moves once the caller passes the new tab back in.
 */
package com.lanmeren.app.ui.components

import androidx.compose.animation.animateColorAsState
import androidx.compose.animation.core.Spring
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.spring
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.layout.wrapContentWidth
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.scale
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.lanmeren.app.R
import com.lanmeren.app.ui.theme.LanmerenRedBright
import kotlin.math.cos
import kotlin.math.sin

/**
 * Draws a round emblem: an outer ring, a radial-gradient fill, an inner ring and a center dot,
 * with three curved blades spaced 120 degrees apart around the center. The canvas is 21dp,
 * slightly larger than the 20dp of the other drawn icons. The selected flag changes the ring and
 * fill colors and how strongly the inner ring shows. For example, at density 2, r is 21px and the
 * outer stroke is 2.6px, so the ring's inner edge sits at 19.7px while the fill reaches only
 * 18.8px, leaving a thin dark gap inside the ring.
 */
@Composable
fun AnimeLogo(selected: Boolean, modifier: Modifier = Modifier) {
    Canvas(modifier = modifier.size(21.dp)) {
        val c = Offset(size.width / 2f, size.height / 2f)
        val r = size.minDimension / 2f

        if (selected) {
            drawCircle(
                color  = LanmerenRedBright,
                radius = r,
                center = c,
                style  = Stroke(width = 1.3.dp.toPx())
            )
            drawCircle(
                brush  = Brush.radialGradient(
                    colors = listOf(
                        Color(0xFFFF334B),
                        Color(0xFFD60017),
                        Color(0xFF7A000C)
                    ),
                    center = c,
                    radius = r
                ),
                radius = r - 1.1.dp.toPx(),
                center = c
            )
        } else {
            drawCircle(
                color  = Color(0xFF6B7285),
                radius = r,
                center = c,
                style  = Stroke(width = 1.3.dp.toPx())
            )
            drawCircle(
                brush  = Brush.radialGradient(
                    colors = listOf(
                        Color(0xB3FF334B),
                        Color(0x99B00014),
                        Color(0x80500008)
                    ),
                    center = c,
                    radius = r
                ),
                radius = r - 1.1.dp.toPx(),
                center = c
            )
        }

        drawCircle(
            color  = Color.Black.copy(alpha = if (!selected) 0.55f else 0.85f),
            radius = r * 0.55f,
            center = c,
            style  = Stroke(width = 0.85.dp.toPx())
        )
        drawCircle(
            color  = Color.Black,
            radius = r * 0.22f,
            center = c
        )

        val bladeCount    = 3
        val bladeRadiusIn = r * 0.55f
        for (i in 0 until bladeCount) {
            val angle = Math.toRadians((i * (360.0 / bladeCount)) - 90.0).toFloat()
            val px = c.x + bladeRadiusIn * cos(angle)
            val py = c.y + bladeRadiusIn * sin(angle)
            drawCircle(Color.Black, radius = r * 0.13f, center = Offset(px, py))
            val path = Path().apply {
                moveTo(px, py)
                val outerR = r * 0.62f
                val curveAngle = angle + 0.65f
                val mx = c.x + outerR * cos(curveAngle)
                val my = c.y + outerR * sin(curveAngle)
                // Pulled outward along the blade's own angle, so the blade bends as it sweeps.
                quadraticTo(c.x + outerR * cos(angle), c.y + outerR * sin(angle), mx, my)
            }
            drawPath(path, Color.Black,
                style = Stroke(width = 1.4.dp.toPx(), cap = StrokeCap.Round))
        }
    }
}

/**
 * Uses a bitmap resource rather than a Canvas drawing and keeps a fixed 34x14dp slot with 2dp
 * rounded corners. Selection changes nothing but the opacity, which is 1 when selected and 0.65
 * otherwise. The content description is a fixed string.
 */
@Composable
fun MarvelLogo(selected: Boolean, modifier: Modifier = Modifier) {
    Image(
        painter            = painterResource(id = R.drawable.ic_marvel_logo),
        contentDescription = "Marvel Logo",
        modifier           = modifier
            .width(34.dp)
            .height(14.dp)
            .clip(RoundedCornerShape(2.dp)),
        alpha = if (selected) 1f else 0.65f
    )
}

/**
 * Draws a rounded TV frame with a short line across its top and a play triangle in the middle. The
 * frame is 72% of the width and 94% of the height, centered, so at 20dp it is 14.4x18.8dp with its
 * top-left at (2.8, 0.6)dp. The dark body is filled first and the gradient frame is stroked over
 * it with the same geometry, so the frame stays on top. The top line is 0.35 of the frame width,
 * centered and 2.2dp below the top edge. The triangle runs from cx-0.42*triW to cx+0.58*triW, so
 * at 20dp its back edge is at 7.82dp and its tip at 13.0dp, and it is 5.64dp tall.
 */
@Composable
fun ShortTvLogo(selected: Boolean, modifier: Modifier = Modifier) {
    Canvas(modifier = modifier.size(20.dp)) {
        val w = size.width
        val h = size.height
        val tvW = w * 0.72f
        val tvH = h * 0.94f
        val tvLeft = (w - tvW) / 2f
        val tvTop = (h - tvH) / 2f
        val corner = 3.2.dp.toPx()
        val frameBrush = if (selected) {
            Brush.verticalGradient(listOf(Color(0xFFFF2D55), Color(0xFFFF5E3A), Color(0xFFD60017)))
        } else {
            Brush.verticalGradient(listOf(Color(0xFF838A9E), Color(0xFF5A6075)))
        }

        drawRoundRect(
            color = if (selected) Color(0xFF280A12) else Color(0xFF141721),
            topLeft = Offset(tvLeft, tvTop),
            size = Size(tvW, tvH),
            cornerRadius = CornerRadius(corner, corner)
        )
        drawRoundRect(
            brush = frameBrush,
            topLeft = Offset(tvLeft, tvTop),
            size = Size(tvW, tvH),
            cornerRadius = CornerRadius(corner, corner),
            style = Stroke(width = 1.35.dp.toPx())
        )

        val inset = 0.35f * tvW
        val lineColor = if (selected) Color(0xFFFF8FA2) else Color(0xFF838A9E)
        drawLine(
            color = lineColor,
            start = Offset(tvLeft + (tvW - inset) / 2f, tvTop + 2.2.dp.toPx()),
            end = Offset(tvLeft + (tvW + inset) / 2f, tvTop + 2.2.dp.toPx()),
            strokeWidth = 1.dp.toPx(),
            cap = StrokeCap.Round
        )

        val cx = w / 2f
        val cy = h / 2f
        val triW = tvW * 0.36f
        val triLeft = cx - 0.42f * triW
        val triH = tvH * 0.30f
        val triPath = Path().apply {
            moveTo(triLeft, cy - triH / 2f)
            lineTo(cx + triW * 0.58f, cy)
            lineTo(triLeft, cy + triH / 2f)
            close()
        }
        drawPath(
            path = triPath,
            brush = if (selected) {
                Brush.linearGradient(listOf(Color(0xFFFF3B5C), Color(0xFFFF7A45)))
            } else {
                Brush.linearGradient(listOf(Color(0xFF9EA6BD), Color(0xFF757D94)))
            }
        )
    }
}

/**
 * Draws a house as a single closed path, so the roof and walls form one filled silhouette. The
 * apex is at 10% of the height, the eaves reach 6% and 94% of the width at 46% height, and the
 * walls run from 18% to 82% down to 90%. The door shares the wall bottom at 0.90h and is 26% wide
 * and 32% tall, so at 20dp it spans x 7.4 to 12.6dp and y 11.6 to 18dp. It is drawn after the
 * silhouette so it shows over it.
 */
@Composable
fun HomeLogo(selected: Boolean, modifier: Modifier = Modifier) {
    Canvas(modifier = modifier.size(20.dp)) {
        val w = size.width
        val h = size.height
        val roof = Path().apply {
            moveTo(w * 0.50f, h * 0.10f)
            lineTo(w * 0.94f, h * 0.46f)
            lineTo(w * 0.82f, h * 0.46f)
            lineTo(w * 0.82f, h * 0.90f)
            lineTo(w * 0.18f, h * 0.90f)
            lineTo(w * 0.18f, h * 0.46f)
            lineTo(w * 0.06f, h * 0.46f)
            close()
        }
        drawPath(
            path = roof,
            brush = if (selected) {
                Brush.verticalGradient(listOf(Color(0xFFFF3B5C), Color(0xFFD60017)))
            } else {
                Brush.verticalGradient(listOf(Color(0xFF8B92A5), Color(0xFF5A6075)))
            }
        )
        val doorW = w * 0.26f
        val doorH = h * 0.32f
        drawRoundRect(
            color = if (selected) Color(0xFFFFD60A) else Color(0xFF0F121A),
            topLeft = Offset((w - doorW) / 2f, h * 0.90f - doorH),
            size = Size(doorW, doorH),
            cornerRadius = CornerRadius(2.dp.toPx())
        )
    }
}

/**
 * Draws a film clapperboard. A bar covers the top 32% of the body, and a slate starts 36% of the
 * way down and covers the remaining 64%, leaving a thin gap between them. For example, at 20dp the
 * body is 18.4x16.4dp starting at y 1.8, the bar ends at about 7.05dp and the slate begins at
 * about 7.70dp. Three diagonal stripes start at 22%, 50% and 78% of the body width and each leans
 * 3dp to the right from the bottom of the bar to its top. The play triangle uses fixed dp offsets
 * rather than fractions, spanning 6dp wide and 6dp tall around the slate's center, with 1dp more
 * of it to the right of cx.
 */
@Composable
fun MoviesLogo(selected: Boolean, modifier: Modifier = Modifier) {
    Canvas(modifier = modifier.size(20.dp)) {
        val w = size.width
        val h = size.height
        val bodyW = w * 0.92f
        val bodyH = h * 0.82f
        val left = (w - bodyW) / 2f
        val top = (h - bodyH) / 2f
        val slateTop = top + bodyH * 0.36f
        val slateH = bodyH * 0.64f
        drawRoundRect(
            color = if (selected) Color(0xFF280B13) else Color(0xFF141722),
            topLeft = Offset(left, slateTop),
            size = Size(bodyW, slateH),
            cornerRadius = CornerRadius(2.dp.toPx())
        )
        drawRoundRect(
            brush = if (selected) {
                Brush.verticalGradient(listOf(Color(0xFFFF2D55), Color(0xFFD60017)))
            } else {
                Brush.verticalGradient(listOf(Color(0xFF8B92A5), Color(0xFF5A6075)))
            },
            topLeft = Offset(left, slateTop),
            size = Size(bodyW, slateH),
            cornerRadius = CornerRadius(2.dp.toPx()),
            style = Stroke(width = 1.2.dp.toPx())
        )
        val clapTop = top
        val clapH = bodyH * 0.32f
        drawRoundRect(
            brush = if (selected) {
                Brush.horizontalGradient(listOf(Color(0xFFFF3B5C), Color(0xFFFF7A45)))
            } else {
                Brush.horizontalGradient(listOf(Color(0xFF8B92A5), Color(0xFF6B7285)))
            },
            topLeft = Offset(left, clapTop),
            size = Size(bodyW, clapH),
            cornerRadius = CornerRadius(2.dp.toPx())
        )

        repeat(3) { i ->
            val startX = left + (bodyW * 0.22f) + (bodyW * 0.28f * i)
            drawLine(
                color = Color.Black.copy(alpha = 0.85f),
                start = Offset(startX, clapTop + clapH),
                end = Offset(startX + 3.dp.toPx(), clapTop),
                strokeWidth = 1.8.dp.toPx(),
                cap = StrokeCap.Round
            )
        }

        val cx = left + bodyW / 2f
        val cy = slateTop + slateH / 2f
        val triPath = Path().apply {
            moveTo(cx - 2.5.dp.toPx(), cy - 3.dp.toPx())
            lineTo(cx + 3.5.dp.toPx(), cy)
            lineTo(cx - 2.5.dp.toPx(), cy + 3.dp.toPx())
            close()
        }
        drawPath(triPath, color = if (selected) Color(0xFFFF2D55) else Color(0xFF8B92A5))
    }
}

/**
 * Draws a monitor: a screen 94% wide and 68% tall starting 10% from the top, a short neck and a
 * base bar, with a status dot just inside the lower edge of the screen. At 20dp the screen's
 * bottom edge is at 15.6dp, the neck ends 2.5dp lower at 18.1dp, and the base spans 32% to 68% of
 * the width there. The radial background is centered on the screen rather than on the canvas,
 * since the screen is not vertically centered.
 */
@Composable
fun SeriesLogo(selected: Boolean, modifier: Modifier = Modifier) {
    Canvas(modifier = modifier.size(20.dp)) {
        val w = size.width
        val h = size.height
        val tvW = w * 0.94f
        val tvH = h * 0.68f
        val tvLeft = (w - tvW) / 2f
        val tvTop = h * 0.10f
        val corner = 3.dp.toPx()

        drawRoundRect(
            brush = if (selected) {
                Brush.radialGradient(listOf(Color(0xFF380C18), Color(0xFF140409)), center = Offset(w / 2f, tvTop + tvH / 2f))
            } else {
                Brush.verticalGradient(listOf(Color(0xFF191D28), Color(0xFF10121A)))
            },
            topLeft = Offset(tvLeft, tvTop),
            size = Size(tvW, tvH),
            cornerRadius = CornerRadius(corner)
        )

        drawRoundRect(
            brush = if (selected) {
                Brush.verticalGradient(listOf(Color(0xFFFF3B5C), Color(0xFFD60017)))
            } else {
                Brush.verticalGradient(listOf(Color(0xFF8B92A5), Color(0xFF5A6075)))
            },
            topLeft = Offset(tvLeft, tvTop),
            size = Size(tvW, tvH),
            cornerRadius = CornerRadius(corner),
            style = Stroke(width = 1.3.dp.toPx())
        )

        // Stand
        val standStartY = tvTop + tvH
        // The neck and the status dot share this x so both sit on the screen's centerline.
        val cx = w / 2f
        drawLine(
            color = if (selected) Color(0xFFFF3B5C) else Color(0xFF8B92A5),
            start = Offset(cx, standStartY),
            end = Offset(cx, standStartY + 2.5.dp.toPx()),
            strokeWidth = 1.4.dp.toPx()
        )
        drawLine(
            color = if (selected) Color(0xFFFF3B5C) else Color(0xFF8B92A5),
            start = Offset(w * 0.32f, standStartY + 2.5.dp.toPx()),
            end = Offset(w * 0.68f, standStartY + 2.5.dp.toPx()),
            strokeWidth = 1.5.dp.toPx(),
            cap = StrokeCap.Round
        )

        drawCircle(
            color = if (selected) Color(0xFF00E676) else Color(0xFF8B92A5),
            radius = 1.dp.toPx(),
            center = Offset(cx, tvTop + tvH - 1.5.dp.toPx())
        )
    }
}

/**
 * Draws a clock face with two hands, the shorter one ending in an arrowhead. The radius is reduced
 * by 1dp so that half of the 1.35dp ring stroke, about 0.68dp, still falls inside the canvas. At
 * 20dp, r is 9dp, the upward hand is 5.58dp long and the leftward hand is 4.68dp. The center dot
 * is drawn before the hands, so the hands pass over it.
 */
@Composable
fun RecentsLogo(selected: Boolean, modifier: Modifier = Modifier) {
    Canvas(modifier = modifier.size(20.dp)) {
        val c = Offset(size.width / 2f, size.height / 2f)
        val r = size.minDimension / 2f - 1.dp.toPx()
        drawCircle(
            brush = if (selected) {
                Brush.sweepGradient(listOf(Color(0xFFFF3B5C), Color(0xFFFF7A45), Color(0xFFFF2D55)))
            } else {
                Brush.sweepGradient(listOf(Color(0xFF8B92A5), Color(0xFF5A6075), Color(0xFF8B92A5)))
            },
            radius = r,
            center = c,
            style = Stroke(width = 1.35.dp.toPx())
        )
        drawCircle(
            color = if (selected) Color(0xFFFFD60A) else Color(0xFF8B92A5),
            radius = 1.8.dp.toPx(),
            center = c
        )
        drawLine(color = if (selected) Color.White else Color(0xFF8B92A5), start = c, end = Offset(c.x, c.y - r * 0.62f), strokeWidth = 1.3.dp.toPx(), cap = StrokeCap.Round)
        drawLine(color = if (selected) Color(0xFFFF3B5C) else Color(0xFF8B92A5), start = c, end = Offset(c.x - r * 0.52f, c.y), strokeWidth = 1.3.dp.toPx(), cap = StrokeCap.Round)
        val arrow = Path().apply {
            // The arrowhead's tip is at the end of the leftward hand, with its 5dp-tall base 2.5dp
            // to the right, so it points outward along that hand.
            moveTo(c.x - r * 0.52f, c.y)
            lineTo(c.x - r * 0.52f + 2.5.dp.toPx(), c.y - 2.5.dp.toPx())
            lineTo(c.x - r * 0.52f + 2.5.dp.toPx(), c.y + 2.5.dp.toPx())
            close()
        }
        drawPath(arrow, color = if (selected) Color(0xFFFF3B5C) else Color(0xFF8B92A5))
    }
}

/**
 * Draws a magnifier: a lens with a radial fill that fades to transparent, a sweep-gradient ring, a
 * short glint arc and a handle. The lens is centered at 40% of the width and height with a radius
 * of 0.32 of the width, so at 20dp the center is (8, 8)dp and the radius is 6.4dp.
 */
@Composable
fun SearchLogo(selected: Boolean, modifier: Modifier = Modifier) {
    Canvas(modifier = modifier.size(20.dp)) {
        val w = size.width
        val h = size.height
        val r = w * 0.32f
        val c = Offset(w * 0.40f, h * 0.40f)

        drawCircle(
            brush = if (selected) {
                Brush.radialGradient(listOf(Color(0x66FF3B5C), Color(0x1AFF2D55), Color.Transparent), center = c, radius = r)
            } else {
                Brush.radialGradient(listOf(Color(0x338B92A5), Color.Transparent), center = c, radius = r)
            },
            radius = r,
            center = c
        )

        drawCircle(
            brush = if (selected) {
                Brush.sweepGradient(listOf(Color(0xFFFF3B5C), Color(0xFFFF7A45), Color(0xFFD60017)))
            } else {
                Brush.sweepGradient(listOf(Color(0xFF8B92A5), Color(0xFF5A6075), Color(0xFF8B92A5)))
            },
            radius = r,
            center = c,
            style = Stroke(width = 1.5.dp.toPx())
        )

        val glintR = r * 0.72f
        // Compose arc angles are measured clockwise from the positive x axis, so 200 to 270
        // degrees places the glint in the lens's upper-left quadrant. Its radius is 0.72 of the
        // lens radius, which keeps it inside the ring.
        drawArc(
            color = Color.White.copy(alpha = if (selected) 0.8f else 0.4f),
            startAngle = 200f,
            sweepAngle = 70f,
            useCenter = false,
            topLeft = Offset(c.x - glintR, c.y - glintR),
            size = Size(glintR * 2f, glintR * 2f),
            style = Stroke(width = 1.1.dp.toPx(), cap = StrokeCap.Round)
        )

        // 0.707 approximates cos 45 degrees, so the handle starts on the ring at its lower-right
        // diagonal, at (12.5, 12.5)dp for a 20dp canvas, and runs to 92% of the width and height,
        // which is (18.4, 18.4)dp.
        drawLine(
            brush = if (selected) {
                Brush.linearGradient(listOf(Color(0xFFFF3B5C), Color(0xFFFF7A45)))
            } else {
                Brush.linearGradient(listOf(Color(0xFF8B92A5), Color(0xFF5A6075)))
            },
            start = Offset(c.x + r * 0.707f, c.y + r * 0.707f),
            end = Offset(w * 0.92f, h * 0.92f),
            strokeWidth = 2.4.dp.toPx(),
            cap = StrokeCap.Round
        )
    }
}

/**
 * Renders one tab as a pill that holds an indicator bar, an icon and a label stacked vertically
 * and centered. Every animation targets a value derived from selected, so toggling the flag
 * animates every part at once. Scale and indicator width use a low-stiffness bouncy spring, while
 * the label color uses a 200ms tween.
 */
@Composable
internal fun NavTabItem(
    tab: NavTab,
    selected: Boolean,
    onClick: () -> Unit,
    modifier: Modifier = Modifier
) {
    val scale by animateFloatAsState(
        targetValue = if (selected) 1.08f else 1f,
        animationSpec = spring(
            dampingRatio = Spring.DampingRatioMediumBouncy,
            stiffness = Spring.StiffnessLow
        ), label = "iconScale"
    )

    val labelColor by animateColorAsState(
        targetValue    = if (selected) Color.White else Color(0xFF8B92A7),
        animationSpec  = tween(200), label = "labelColor"
    )

    // The width is animated as a plain Float, from 0 to 14, and is turned into dp only where the
    // bar is drawn.
    val indicatorWidth by animateFloatAsState(
        targetValue   = if (selected) 14f else 0f,
        animationSpec = spring(
            dampingRatio = Spring.DampingRatioMediumBouncy,
            stiffness    = Spring.StiffnessLow
        ), label = "indicatorWidth"
    )

    // The unselected state uses fully transparent brushes rather than dropping the modifiers, so
    // the modifier chain keeps the same shape in both states.
    val pillBg     = if (selected) Brush.verticalGradient(listOf(Color(0x30FF2D55), Color(0x10FF2D55)))
    else Brush.verticalGradient(listOf(Color.Transparent, Color.Transparent))
    val pillBorder = if (selected) Brush.verticalGradient(listOf(Color(0x66FF2D55), Color(0x14FF2D55)))
    else Brush.verticalGradient(listOf(Color.Transparent, Color.Transparent))

    // Combined with indication = null below, this remembered source means taps draw no ripple, so
    // the pill highlight is the only visual feedback.
    val interactionSource = remember { MutableInteractionSource() }

    // The 66dp minimum width gives short labels a usable tap target. In the LazyRow the item
    // otherwise takes its content width, while in the wide Row the weight passed in by the caller
    // divides the width. Clip comes before background so the pill fill is rounded. Padding comes
    // after clickable, so the padded area also accepts taps.
    Box(
        modifier = modifier
            .widthIn(min = 66.dp)
            .fillMaxHeight()
            .clip(RoundedCornerShape(20.dp))
            .background(pillBg)
            .border(
                width  = if (selected) 0.75.dp else 0.dp,
                brush  = pillBorder,
                shape  = RoundedCornerShape(20.dp)
            )
            .clickable(interactionSource = interactionSource, indication = null, onClick = onClick)
            .padding(horizontal = 12.dp, vertical = 4.dp),
        contentAlignment = Alignment.Center
    ) {
        Column(
            modifier            = Modifier.fillMaxHeight(),
            horizontalAlignment = Alignment.CenterHorizontally,
            verticalArrangement = Arrangement.Center
        ) {
            // The indicator bar sits above the icon and grows from zero width to 14dp. Its
            // gradient only applies while the tab is selected.
            Box(
                modifier = Modifier
                    .width(indicatorWidth.dp)
                    .height(2.5.dp)
                    .clip(RoundedCornerShape(2.dp))
                    .background(
                        if (selected) Brush.horizontalGradient(
                            listOf(Color(0xFFFF3B5C), Color(0xFFFF2D55), Color(0xFFFF7A45))
                        ) else Brush.horizontalGradient(
                            listOf(Color.Transparent, Color.Transparent)
                        )
                    )
            )

            Spacer(modifier = Modifier.height(3.dp))

            // A fixed 24dp height keeps icons of different heights, such as the 14dp image and the
            // 21dp emblem, from moving the labels out of line across tabs. The scale applies to
            // the whole box, so the selected icon grows 8% around its center.
            Box(
                modifier = Modifier
                    .height(24.dp)
                    .wrapContentWidth()
                    .scale(scale),
                contentAlignment = Alignment.Center
            ) {
                // Each NavTab constant maps to one drawing, so a new constant needs a branch here
                // as well.
                when (tab) {
                    NavTab.HOME      -> HomeLogo(selected = selected)
                    NavTab.MOVIES    -> MoviesLogo(selected = selected)
                    NavTab.ANIME     -> AnimeLogo(selected = selected)
                    NavTab.MARVEL    -> MarvelLogo(selected = selected)
                    NavTab.SHORT_TV  -> ShortTvLogo(selected = selected)
                    NavTab.SERIES    -> SeriesLogo(selected = selected)
                    NavTab.HISTORY   -> RecentsLogo(selected = selected)
                    NavTab.SEARCH    -> SearchLogo(selected = selected)
                }
            }

            Spacer(modifier = Modifier.height(3.dp))

            // The label stays on one unwrapped line. Its color animates, but the size change
            // between 10sp and 10.5sp and the weight change both happen at once when selected
            // flips.
            Text(
                text     = tab.title,
                softWrap = false,
                maxLines = 1,
                style    = MaterialTheme.typography.labelSmall.copy(
                    color         = labelColor,
                    fontSize      = if (selected) 10.5.sp else 10.sp,
                    fontWeight    = if (selected) FontWeight.ExtraBold else FontWeight.Medium,
                    letterSpacing = (-0.1).sp
                )
            )
        }
    }
}

/**
 * Chooses between a fixed row and a scrolling row from the width this composable is given, then
 * draws a rounded, shadowed bar behind the tabs. The bar's state is only listState, which drives
 * the auto-scroll and decides whether the edge fades show.
 */
@Composable
fun LanmerenBottomNav(
    selectedTab: NavTab,
    onTabSelected: (NavTab) -> Unit,
    modifier: Modifier = Modifier
) {
    BoxWithConstraints(
        modifier = modifier
            .fillMaxWidth()
            .navigationBarsPadding()
            .padding(horizontal = 12.dp, vertical = 6.dp),
        contentAlignment = Alignment.Center
    ) {
        // maxWidth is measured after the navigation-bar inset and the 12dp side padding. For
        // example, a 411dp-wide screen leaves 387dp and gets the scrolling layout, while an 800dp
        // screen gets the even row.
        val isWideLayout = maxWidth >= 620.dp
        // Created in both layouts, so the scroll position is kept if the width crosses the
        // threshold and back.
        val listState = rememberLazyListState()

        // Keep the selected tab visible in the scrollable (narrow) layout
        LaunchedEffect(selectedTab) {
            if (!isWideLayout) {
                // The ordinal works as a LazyRow index only because the list below is
                // NavTab.values() in declaration order. The effect is keyed on selectedTab alone,
                // so a layout change with no change of tab does not scroll.
                listState.animateScrollToItem(selectedTab.ordinal)
            }
        }

        // Wide layouts cap the bar at 720dp, centered by the outer Box, while narrow ones fill the
        // width. The 33dp corner radius is half of the 66dp height, which gives fully round ends.
        // The shadow comes before the clip and uses clip = false, so it is drawn outside the
        // rounded shape rather than cut off.
        Box(
            modifier = Modifier
                .then(
                    if (isWideLayout) {
                        Modifier
                            .widthIn(max = 720.dp)
                            .fillMaxWidth()
                    } else {
                        Modifier
                            .fillMaxWidth()
                    }
                )
                .height(66.dp)
                .shadow(
                    elevation    = 20.dp,
                    shape        = RoundedCornerShape(33.dp),
                    clip         = false,
                    ambientColor = Color.Black,
                    spotColor    = Color.Black
                )
                .clip(RoundedCornerShape(33.dp))
                .background(
                    Brush.verticalGradient(
                        listOf(Color(0xFA0B0E14), Color(0xF505070A))
                    )
                )
                .border(
                    width = 0.85.dp,
                    brush = Brush.horizontalGradient(
                        listOf(Color(0x22FFFFFF), Color(0x44FF2D55), Color(0x22FFFFFF))
                    ),
                    shape = RoundedCornerShape(33.dp)
                ),
            contentAlignment = Alignment.Center
        ) {
            if (isWideLayout) {
                Row(
                    modifier          = Modifier
                        .fillMaxSize()
                        .padding(horizontal = 10.dp, vertical = 4.dp),
                    horizontalArrangement = Arrangement.SpaceEvenly,
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    // weight(1f) gives every tab an equal share of the row, and SpaceEvenly
                    // spreads any leftover space.
                    NavTab.values().forEach { tab ->
                        NavTabItem(
                            tab      = tab,
                            selected = tab == selectedTab,
                            onClick  = { onTabSelected(tab) },
                            modifier = Modifier.weight(1f).fillMaxHeight()
                        )
                    }
                }
            } else {
                // Items are keyed by enum name, so each tab keeps its identity, and with it its
                // animation state, when the list recomposes.
                LazyRow(
                    modifier              = Modifier.fillMaxSize(),
                    state                 = listState,
                    contentPadding        = PaddingValues(horizontal = 8.dp, vertical = 4.dp),
                    horizontalArrangement = Arrangement.spacedBy(4.dp),
                    verticalAlignment     = Alignment.CenterVertically
                ) {
                    val tabs = NavTab.values()
                    items(tabs, key = { it.name }) { tab ->
                        NavTabItem(
                            tab      = tab,
                            selected = tab == selectedTab,
                            onClick  = { onTabSelected(tab) }
                        )
                    }
                }

                // Each fade is 18dp wide and blends from the bar's background color to transparent
                // over the edge. It appears only while content is hidden in that direction, and it
                // updates as the scroll state changes.
                if (listState.canScrollBackward) {
                    Box(
                        modifier = Modifier
                            .align(Alignment.CenterStart)
                            .width(18.dp)
                            .fillMaxHeight()
                            .background(
                                Brush.horizontalGradient(listOf(Color(0xFA0B0E14), Color.Transparent))
                            )
                    )
                }

                if (listState.canScrollForward) {
                    Box(
                        modifier = Modifier
                            .align(Alignment.CenterEnd)
                            .width(18.dp)
                            .fillMaxHeight()
                            .background(
                                Brush.horizontalGradient(listOf(Color.Transparent, Color(0xFA0B0E14)))
                            )
                    )
                }
            }
        }
    }
}
