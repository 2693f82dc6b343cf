/*
 * The Live TV screen: a player on top, then the search field, the category chips and a grid of
 * channels. The list starts as the repository's current channels, is reloaded whenever the
 * category or the search text changes, and once more after the M3U sync. Tapping a card selects
 * its channel, and the selection starts that stream in the screen's one ExoPlayer. The player
 * listener drives the buffering spinner and the tap-to-retry error; full screen turns the device
 * to landscape and hides the system bars until it is left, through the screen's back handler, the
 * exit button or leaving the screen.
 */
package com.lanmeren.app.ui.screens

import android.content.Context
import android.content.pm.ActivityInfo
import android.view.SurfaceView
import androidx.activity.compose.BackHandler
import androidx.activity.compose.LocalActivity
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.Fullscreen
import androidx.compose.material.icons.filled.FullscreenExit
import androidx.compose.material.icons.filled.Search
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.FilterChip
import androidx.compose.material3.FilterChipDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsCompat
import androidx.media3.common.MediaItem
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.exoplayer.source.DefaultMediaSourceFactory
import coil.compose.AsyncImage
import com.lanmeren.app.data.api.ApiClient
import com.lanmeren.app.data.model.LiveChannel
import com.lanmeren.app.data.model.LiveTvCategory
import com.lanmeren.app.data.repository.LiveTvRepository
import com.lanmeren.app.ui.theme.LanmerenBgBlack
import com.lanmeren.app.ui.theme.LanmerenBorder
import com.lanmeren.app.ui.theme.LanmerenCard
import com.lanmeren.app.ui.theme.LanmerenFontFamily
import com.lanmeren.app.ui.theme.LanmerenRatingGold
import com.lanmeren.app.ui.theme.LanmerenRed
import com.lanmeren.app.ui.theme.LanmerenRedBright
import com.lanmeren.app.ui.theme.LanmerenSurface
import com.lanmeren.app.ui.theme.LanmerenTextMuted
import com.lanmeren.app.ui.theme.LanmerenTextPrimary
import com.lanmeren.app.ui.theme.LanmerenTextSecondary
import com.lanmeren.app.util.AudioBoostHelper

/**
 * Full-screen Live TV overlay. [onBack] is called by the back arrow and by system back while the
 * player is not in full screen; in full screen, back only leaves full screen.
 */
@Composable
fun LiveTvScreen(
    repository: LiveTvRepository,
    onBack: () -> Unit
) {
    // The composition's context builds the ExoPlayer below and is handed to startPlayback, where
    // DefaultMediaSourceFactory needs it to create each stream's media source.
    val context = LocalContext.current
    // LocalActivity.current can be null, for example in a preview; then window is null too, and
    // the orientation and system-bar steps are skipped through the safe calls and the null check.
    val activity = LocalActivity.current
    val window = activity?.window

    // Starts empty, so the grid is blank on first frame; it is filled by the category and search
    // effect and again by the sync effect.
    val channels = remember { mutableStateOf<List<LiveChannel>>(emptyList()) }
    val activeCategory = remember { mutableStateOf(LiveTvCategory.ALL) }
    val searchQuery = remember { mutableStateOf("") }
    val isSyncing = remember { mutableStateOf(false) }
    // Stays null until a channel is chosen; while null the player area is not composed at all and
    // nothing is played.
    val selectedChannel = remember { mutableStateOf<LiveChannel?>(null) }
    // These three flags are shared by startPlayback, the player listener and the overlays in
    // LiveTvPlayer, so one write updates every place that reads them.
    val isBuffering = remember { mutableStateOf(false) }
    val playbackError = remember { mutableStateOf<String?>(null) }
    val isPlaying = remember { mutableStateOf(false) }
    val isFullscreen = remember { mutableStateOf(false) }
    // Starts at 100 and afterwards only takes the value returned by toggleNextBoost when the boost
    // badge is tapped.
    val audioBoostPercent = remember { mutableIntStateOf(100) }
    val selectedAudioLanguage = remember { mutableStateOf("Hindi") }
    val audioBoostHelper = remember { AudioBoostHelper() }

    // remember with no keys keeps one player for the whole time the screen is composed; every
    // channel change reuses it through setMediaSource instead of building a new player.
    val exoPlayer = remember { ExoPlayer.Builder(context).build() }
    // Remembered so the instance added to the player is the same one passed to ExoPlayerRelease
    // when the effect is disposed.
    val listener = remember { LiveTvPlayerListener(isBuffering, playbackError, isPlaying) }
    // Keyed on a value that never changes, so this runs once on entry; the returned
    // ExoPlayerRelease is the effect's result, and its dispose step runs when the screen leaves
    // composition.
    DisposableEffect(exoPlayer) {
        exoPlayer.addListener(listener)
        ExoPlayerRelease(exoPlayer, listener)
    }

    // Entering full screen turns to landscape and hides the bars; leaving it (or the screen)
    // disposes this effect, and FullscreenRestore undoes both and releases the boost, which the
    // next effect attaches again with its stored level.
    DisposableEffect(isFullscreen.value) {
        // The key is the flag's value, so each toggle first disposes the previous run and then
        // runs this block again; with the flag false the block only attaches the boost.
        if (isFullscreen.value) {
            // Sensor landscape lets the device rotate between both landscape directions but never
            // to portrait.
            activity?.requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE
            // systemBars covers both the status bar and the navigation bar.
            if (window != null) WindowCompat.getInsetsController(window, window.decorView).hide(WindowInsetsCompat.Type.systemBars())
        }
        // Runs on entry and after every full-screen toggle, each time with the player's current
        // audio session id.
        audioBoostHelper.attachToSession(exoPlayer.audioSessionId)
        FullscreenRestore(activity, window, audioBoostHelper)
    }

    // Enabled whenever this screen is composed; in full screen, back only clears the flag, which
    // disposes the effect above and so leaves full screen without leaving the screen.
    BackHandler {
        if (isFullscreen.value) isFullscreen.value = false else onBack()
    }

    // The Unit key runs this once per entry; the coroutine is cancelled if the screen leaves
    // before the sync finishes.
    LaunchedEffect(Unit) {
        syncAndLoadChannels(repository, isSyncing, activeCategory, searchQuery, channels)
    }
    // Also runs on the first frame. Each new category or each typed character restarts it, and a
    // run cancelled while it is suspended never writes its stale result over a newer one.
    LaunchedEffect(activeCategory.value, searchQuery.value) {
        channels.value = repository.getChannels(activeCategory.value, searchQuery.value)
    }
    // Writing an equal value leaves the key unchanged, so picking the same channel again does not
    // restart its stream; a null selection skips playback and leaves the player untouched.
    LaunchedEffect(selectedChannel.value) {
        selectedChannel.value?.let { startPlayback(it.streamUrl, exoPlayer, context, isBuffering, playbackError) }
    }

    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(LanmerenBgBlack)
    ) {
        // In full screen the header, search field, chips and grid are all left out, so the player
        // is the Column's only child; their states survive because they are remembered above.
        if (!isFullscreen.value) {
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(horizontal = 4.dp, vertical = 4.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                // This calls onBack directly; it cannot meet full screen because the row is only
                // shown outside it.
                IconButton(onClick = onBack) {
                    Icon(Icons.AutoMirrored.Filled.ArrowBack, "Back", tint = LanmerenTextPrimary)
                }
                Text(
                    "Live TV",
                    color = LanmerenTextPrimary,
                    fontFamily = LanmerenFontFamily,
                    fontSize = 20.sp,
                    fontWeight = FontWeight.Bold,
                    modifier = Modifier.weight(1f)
                )
                // Shown only while isSyncing is true, so the header has no spinner when no sync is
                // running.
                if (isSyncing.value) {
                    CircularProgressIndicator(
                        color = LanmerenRedBright,
                        strokeWidth = 2.dp,
                        modifier = Modifier.padding(end = 12.dp).size(18.dp)
                    )
                }
            }
        }

        // Copied to a local so the null check smart-casts; a state's value property cannot be
        // smart-cast.
        val channel = selectedChannel.value
        if (channel != null) {
            // The same state holders go down as were given to the listener and to startPlayback,
            // so the overlays reflect what they write.
            LiveTvPlayer(
                channel = channel,
                exoPlayer = exoPlayer,
                context = context,
                isBuffering = isBuffering,
                playbackError = playbackError,
                isPlaying = isPlaying,
                isFullscreen = isFullscreen,
                audioBoostPercent = audioBoostPercent,
                selectedAudioLanguage = selectedAudioLanguage,
                audioBoostHelper = audioBoostHelper
            )
        }

        if (!isFullscreen.value) {
            // Every change of the text is written straight into searchQuery, which restarts the
            // channel query effect.
            OutlinedTextField(
                value = searchQuery.value,
                onValueChange = { searchQuery.value = it },
                placeholder = { Text("Search channels or language", color = LanmerenTextMuted) },
                leadingIcon = { Icon(Icons.Filled.Search, null, tint = LanmerenTextMuted) },
                singleLine = true,
                shape = RoundedCornerShape(12.dp),
                colors = OutlinedTextFieldDefaults.colors(
                    focusedTextColor = LanmerenTextPrimary,
                    unfocusedTextColor = LanmerenTextPrimary,
                    focusedBorderColor = LanmerenRedBright,
                    unfocusedBorderColor = LanmerenBorder,
                    cursorColor = LanmerenRedBright
                ),
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(horizontal = 12.dp, vertical = 6.dp)
            )
            LazyRow(
                contentPadding = PaddingValues(horizontal = 12.dp),
                horizontalArrangement = Arrangement.spacedBy(8.dp)
            ) {
                // The chips follow the enum's declaration order; entries is indexed, so index 0 is
                // the first declared category.
                items(LiveTvCategory.entries.size) { index ->
                    val category = LiveTvCategory.entries[index]
                    // Selected when its category equals the active one; a tap sets it and thereby
                    // reloads the list through the effect keyed on the category.
                    FilterChip(
                        selected = activeCategory.value == category,
                        onClick = { activeCategory.value = category },
                        label = { Text("${category.iconEmoji} ${category.displayName}", fontSize = 12.sp) },
                        colors = FilterChipDefaults.filterChipColors(
                            containerColor = LanmerenSurface,
                            labelColor = LanmerenTextSecondary,
                            selectedContainerColor = LanmerenRed,
                            selectedLabelColor = Color.White
                        )
                    )
                }
            }
            // Adaptive fits as many columns as allow each at least 104dp: a 360dp width leaves
            // 336dp inside the padding, and (336 + 10) / (104 + 10) gives 3 columns.
            LazyVerticalGrid(
                columns = GridCells.Adaptive(minSize = 104.dp),
                contentPadding = PaddingValues(12.dp),
                horizontalArrangement = Arrangement.spacedBy(10.dp),
                verticalArrangement = Arrangement.spacedBy(10.dp),
                modifier = Modifier.fillMaxSize()
            ) {
                // Read once per grid content pass, so the count and the per-index lookups use the
                // same list even if channels changes mid-pass.
                val list = channels.value
                // Every item gets a null content type, because ChannelNullContentType returns null
                // for each channel.
                val gridItem = ChannelGridItem(list, selectedChannel)
                // No key: remote ids restart in each playlist, so two merged channels can share one.
                items(
                    count = list.size,
                    contentType = ChannelContentTypeLookup(ChannelNullContentType(), list)
                ) { index -> gridItem(this, index) }
            }
        }
    }
}

/**
 * The video area with its overlays: the spinner while buffering, the error that restarts the
 * stream when tapped, and a bar with the channel name, the commentary language, the boost level
 * and the full-screen switch.
 */
@Composable
private fun LiveTvPlayer(
    channel: LiveChannel,
    exoPlayer: ExoPlayer,
    context: Context,
    isBuffering: MutableState<Boolean>,
    playbackError: MutableState<String?>,
    isPlaying: MutableState<Boolean>,
    isFullscreen: MutableState<Boolean>,
    audioBoostPercent: MutableIntState,
    selectedAudioLanguage: MutableState<String>,
    audioBoostHelper: AudioBoostHelper
) {
    // Outside full screen the height follows the width at 16:9: 360dp wide gives 202.5dp tall.
    Box(
        modifier = (if (isFullscreen.value) Modifier.fillMaxSize() else Modifier.fillMaxWidth().aspectRatio(16f / 9f))
            .background(Color.Black)
    ) {
        // factory creates the SurfaceView once; update then hands that view to the shared player
        // so the video draws into it.
        AndroidView(
            factory = { SurfaceView(it) },
            update = { exoPlayer.setVideoSurfaceView(it) },
            modifier = Modifier.fillMaxSize()
        )
        // Drawn after the video view, so it sits on top of the picture.
        if (isBuffering.value) {
            CircularProgressIndicator(color = LanmerenRedBright, modifier = Modifier.align(Alignment.Center))
        }
        val error = playbackError.value
        if (error != null) {
            // Keyed on the channel, so the tap target is rebuilt when the channel changes and
            // always uses the current stream URL.
            val retry = remember(channel) { StartPlaybackAction(channel.streamUrl, exoPlayer, context, isBuffering, playbackError) }
            Text(
                error,
                color = Color.White,
                fontSize = 13.sp,
                textAlign = TextAlign.Center,
                modifier = Modifier
                    .align(Alignment.Center)
                    .clip(RoundedCornerShape(8.dp))
                    .background(Color(0xCC000000))
                    .clickable(onClick = retry)
                    .padding(horizontal = 14.dp, vertical = 10.dp)
            )
        }
        // The bar's 0x99 alpha lets the video show through at about 60% darkening.
        Row(
            modifier = Modifier
                .align(Alignment.BottomCenter)
                .fillMaxWidth()
                .background(Color(0x99000000))
                .padding(horizontal = 10.dp, vertical = 2.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            // The LIVE tag and its gap appear only while isPlaying is true.
            if (isPlaying.value) {
                Text("● LIVE", color = LanmerenRedBright, fontSize = 10.sp, fontWeight = FontWeight.Black)
                Spacer(modifier = Modifier.width(6.dp))
            }
            Text(
                channel.name,
                color = Color.White,
                fontSize = 12.sp,
                fontWeight = FontWeight.SemiBold,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
                modifier = Modifier.weight(1f)
            )
            // Switches the preferred audio track between Hindi and English commentary.
            IconButton(onClick = {
                selectedAudioLanguage.value = if (selectedAudioLanguage.value == "Hindi") "English" else "Hindi"
                exoPlayer.trackSelectionParameters = exoPlayer.trackSelectionParameters.buildUpon()
                    .setPreferredAudioLanguage(if (selectedAudioLanguage.value == "Hindi") "hi" else "en")
                    .build()
            }) {
                // The trailing call invokes the object returned by AudioCommentaryIcon right here,
                // inside the button's content.
                AudioCommentaryIcon(selectedAudioLanguage)()
            }
            Box(
                modifier = Modifier
                    .clip(RoundedCornerShape(4.dp))
                    .background(LanmerenRatingGold)
                    .clickable {
                        // Attached again before each toggle so the boost works on the player's
                        // current audio session.
                        audioBoostHelper.attachToSession(exoPlayer.audioSessionId)
                        // The percent shown is whatever the toggle returns, so the badge and the
                        // helper's level stay equal.
                        audioBoostPercent.intValue = audioBoostHelper.toggleNextBoost()
                    }
            ) {
                // As with the commentary icon, the returned object is invoked at once to draw the
                // label.
                AudioBoostLabel(audioBoostPercent)()
            }
            // Flipping the flag re-keys the full-screen effect in LiveTvScreen, which changes
            // orientation and bars.
            IconButton(onClick = { isFullscreen.value = !isFullscreen.value }) {
                Icon(
                    if (isFullscreen.value) Icons.Filled.FullscreenExit else Icons.Filled.Fullscreen,
                    if (isFullscreen.value) "Exit full screen" else "Full screen",
                    tint = Color.White
                )
            }
        }
    }
}

/**
 * One channel in the grid: its logo, name, quality and language; the selected one gets a red
 * border.
 */
@Composable
fun ChannelCard(
    channel: LiveChannel,
    isSelected: Boolean,
    onClick: () -> Unit
) {
    // The clip precedes the background and clickable so the fill and the ripple keep the 12dp
    // corners; the border uses the same shape and grows from 1dp to 2dp when selected.
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(12.dp))
            .background(LanmerenCard)
            .border(
                if (isSelected) 2.dp else 1.dp,
                if (isSelected) LanmerenRedBright else LanmerenBorder,
                RoundedCornerShape(12.dp)
            )
            .clickable(onClick = onClick)
            .padding(10.dp),
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        // Fit keeps the whole logo visible inside the 52dp band, leaving empty space rather than
        // cropping; the name below carries the meaning, so no description is given.
        AsyncImage(
            model = channel.logoUrl,
            contentDescription = null,
            contentScale = ContentScale.Fit,
            modifier = Modifier
                .fillMaxWidth()
                .height(52.dp)
        )
        Spacer(modifier = Modifier.height(6.dp))
        // Long names wrap to two lines and are then cut with an ellipsis.
        Text(
            channel.name,
            color = LanmerenTextPrimary,
            fontSize = 12.sp,
            fontWeight = FontWeight.SemiBold,
            maxLines = 2,
            overflow = TextOverflow.Ellipsis,
            textAlign = TextAlign.Center
        )
        // Quality and language share one line joined by a bullet and are cut with an ellipsis if
        // too long.
        Text(
            "${channel.quality} • ${channel.language}",
            color = LanmerenTextMuted,
            fontSize = 10.sp,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis
        )
    }
}

/**
 * Loads [url], on the lanmeren.server when that is set, into [player] and plays it as soon as it
 * is ready. The spinner shows and an earlier error clears at once; from then on
 * [LiveTvPlayerListener] sets both.
 */
fun startPlayback(
    url: String,
    player: ExoPlayer,
    context: Context,
    isBuffering: MutableState<Boolean>,
    playbackError: MutableState<String?>
) {
    // Clearing the error first removes the error overlay at once, before the new stream reports
    // anything.
    playbackError.value = null
    isBuffering.value = true
    // setMediaSource replaces whatever the player held, so choosing another channel drops the
    // previous stream.
    player.setMediaSource(DefaultMediaSourceFactory(context).createMediaSource(MediaItem.fromUri(ApiClient.serverOr(url))))
    // prepare starts loading the new source; it must follow setMediaSource.
    player.prepare()
    // With playWhenReady set, playback starts by itself once enough is buffered, without a
    // separate play call.
    player.playWhenReady = true
}
