/*
 * Bridges ExoPlayer callbacks into Compose state holders that the player UI reads. Playing and
 * buffering flags mirror the player, and on READY the duration and buffered position are captured.
 * On ENDED, series content with a next episode shows the next-episode overlay and the controls.
 * Track changes rebuild the audio-track list with readable labels and, when the candidate list
 * offers at most one entry, a video-quality list built from the stream's own renditions. Errors
 * first get a one-time retry of the current candidate with audio disabled, then move through the
 * remaining candidates, and only when those run out set an error message.
 */
package com.lanmeren.app.ui.player

import android.util.Log
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.media3.common.C
import androidx.media3.common.PlaybackException
import androidx.media3.common.Player
import androidx.media3.common.Tracks
import androidx.media3.datasource.HttpDataSource
import androidx.media3.exoplayer.ExoPlaybackException
import androidx.media3.exoplayer.ExoPlayer
import com.lanmeren.app.util.ErrorSanitizer
import java.util.Locale

/**
 * Keeps no state of its own: every field is a shared holder it writes to, plus the player and
 * data-source factory that it passes to playCandidate on retries.
 */
class CinemaPlayerListener(
    private val isPlayingState: MutableState<Boolean>,
    private val player: ExoPlayer,
    private val isSeriesContent: Boolean,
    private val hasNextEpisode: Boolean,
    private val isBufferingState: MutableState<Boolean>,
    private val durationState: MutableLongState,
    private val bufferedPositionState: MutableLongState,
    private val showNextEpisodeOverlayState: MutableState<Boolean>,
    private val isControlsVisibleState: MutableState<Boolean>,
    private val availableAudioTracksState: MutableState<List<PlayerAudioTrack>>,
    private val candidatesState: MutableState<List<Pair<String, String>>>,
    private val adaptiveVideoQualitiesState: MutableState<List<Pair<String, Int>>>,
    private val audioFallbackUsedState: MutableState<Boolean>,
    private val candidateIndexState: MutableIntState,
    private val httpDataSourceFactory: HttpDataSource.Factory,
    private val playbackErrorState: MutableState<String?>,
    private val streamUrlState: MutableState<String>
) : Player.Listener {

    override fun onIsPlayingChanged(playing: Boolean) {
        isPlayingState.value = playing
    }

    override fun onPlaybackStateChanged(state: Int) {
        // Any state other than BUFFERING clears the flag, including IDLE after an error.
        isBufferingState.value = state == Player.STATE_BUFFERING

        if (state == Player.STATE_READY) {
            // ExoPlayer reports C.TIME_UNSET, a negative value, when the duration is unknown, so
            // coercing stops a negative time from reaching the UI.
            durationState.value = player.duration.coerceAtLeast(0L)
            bufferedPositionState.value = player.bufferedPosition.coerceAtLeast(0L)
        }

        // Auto-show next episode overlay when playback ends and there's a next episode
        if (state == Player.STATE_ENDED && isSeriesContent && hasNextEpisode) {
            showNextEpisodeOverlayState.value = true
            isControlsVisibleState.value = true
        }
    }

    /**
     * Both lists are rebuilt from scratch on every call, so entries from an earlier stream never
     * carry over.
     */
    override fun onTracksChanged(tracks: Tracks) {
        // Query ExoPlayer for the actual audio track metadata it sees in the stream.
        val discoveredAudioTracks = mutableListOf<PlayerAudioTrack>()
        val discoveredVideoQualities = mutableListOf<Pair<String, Int>>()
        
        // groupIndex is the group's position in tracks.groups and is stored with each audio track
        // alongside trackIndex, so every entry identifies its exact group and slot.
        tracks.groups.forEachIndexed { groupIndex, group ->
            if (group.type == C.TRACK_TYPE_AUDIO) {
                for (trackIndex in 0 until group.length) {
                    val format = group.getTrackFormat(trackIndex)
                    val isSelected = group.isTrackSelected(trackIndex)

                    // Resolve language name
                    val langCode = format.language?.lowercase(Locale.ROOT) ?: "und"
                    // Common two- and three-letter codes map to fixed English names. Other codes
                    // use Locale's display name in the default locale, falling back to the
                    // uppercased code when that is blank.
                    val langName = when {
                        langCode == "hin" || langCode == "hi" -> "Hindi"
                        langCode == "eng" || langCode == "en" -> "English"
                        langCode in listOf("dut", "nld", "nl") -> "Dutch"
                        langCode in listOf("spa", "es") -> "Spanish"
                        langCode in listOf("fre", "fra", "fr") -> "French"
                        langCode in listOf("ger", "deu", "de") -> "German"
                        langCode in listOf("jpn", "ja") -> "Japanese"
                        langCode in listOf("kor", "ko") -> "Korean"
                        langCode in listOf("tam", "ta") -> "Tamil"
                        langCode in listOf("tel", "te") -> "Telugu"
                        langCode != "und" -> Locale.forLanguageTag(langCode).displayLanguage.takeIf { it.isNotBlank() } ?: langCode.uppercase()
                        else -> "Audio Track ${discoveredAudioTracks.size + 1}"
                    }
                    // A non-blank label carried by the stream overrides the language name.
                    val displayName = format.label?.takeIf { it.isNotBlank() } ?: langName
                    // Joins the name, codec and channel layout with " • " and drops blank parts.
                    // For example, an unlabelled "en" track with "audio/mp4a-latm" and 2 channels
                    // gives "English • MP4A-LATM • Stereo".
                    val detail = listOf(
                        displayName,
                        format.sampleMimeType?.substringAfter("/")?.uppercase(Locale.ROOT) ?: format.codecs.orEmpty(),
                        when {
                            format.channelCount == 2 -> "Stereo"
                            format.channelCount == 6 -> "5.1 Surround"
                            format.channelCount == 1 -> "Mono"
                            // Any other positive count shows as, for example, "8 ch". An unset
                            // count gives an empty part, which the filter removes.
                            format.channelCount > 0 -> "${format.channelCount} ch"
                            else -> ""
                        }
                    ).filter { it.isNotBlank() }.joinToString(" • ")

                    // languageCode keeps the raw lowercase code, not the display name.
                    discoveredAudioTracks.add(
                        PlayerAudioTrack(
                            groupIndex = groupIndex,
                            trackIndex = trackIndex,
                            languageCode = langCode,
                            displayName = detail,
                            isSelected = isSelected
                        )
                    )
                }
            } else if (group.type == C.TRACK_TYPE_VIDEO) {
                for (trackIndex in 0 until group.length) {
                    val format = group.getTrackFormat(trackIndex)
                    // Tracks without a known height are skipped, so they never appear as a
                    // quality.
                    if (format.height > 0) {
                        val label = "${format.height}p"
                        discoveredVideoQualities.add(label to format.height)
                    }
                }
            }
        }
        
        // This is assigned even when the list is empty, so a stream with no audio groups clears
        // the previous list.
        availableAudioTracksState.value = discoveredAudioTracks

        // Populate Video Quality selector from the tracks ExoPlayer reports
        // Only if candidates didn't already populate it
        if (candidatesState.value.size <= 1 && discoveredVideoQualities.size > 1) {
            val distinctQualities = discoveredVideoQualities.distinctBy { it.second }.sortedByDescending { it.second }
            adaptiveVideoQualitiesState.value = listOf("Auto" to 0) + distinctQualities
        }
    }

    override fun onPlayerError(error: PlaybackException) {
        Log.e("LanmerenPlayer", "Playback error: ${error.message}", error)
        
        // Missing messages become empty strings, so the checks below simply fail instead of
        // throwing.
        val errorMsg = error.message ?: ""
        val causeMsg = error.cause?.message ?: ""
        // This is a text and metadata match: "Audio" or "aac" in the message or its cause, or an
        // ExoPlaybackException whose renderer name or format points at audio.
        val isAudioCodecError = errorMsg.contains("Audio", true) || 
                               causeMsg.contains("Audio", true) || 
                               errorMsg.contains("aac", true) || 
                               causeMsg.contains("aac", true) ||
                               (error as? ExoPlaybackException)?.rendererName?.contains("Audio", true) == true ||
                               (error as? ExoPlaybackException)?.rendererFormat?.sampleMimeType?.startsWith("audio/") == true

        // If it's an audio decoder issue, disable audio tracks entirely
        // as a fallback if we haven't already.
        if (isAudioCodecError && !audioFallbackUsedState.value) {
            audioFallbackUsedState.value = true
            Log.w("LanmerenPlayer", "Activating audio-track disable fallback for emulator/device compatibility")
            // Disabling the audio track type happens before playCandidate runs, so the retry is
            // made with audio already off.
            player.trackSelectionParameters = player.trackSelectionParameters.buildUpon()
                .setTrackTypeDisabled(C.TRACK_TYPE_AUDIO, true)
                .build()
            
            // The position is read before playCandidate, which receives it as seekTo along with
            // the unchanged candidate index.
            val currentPos = player.currentPosition.coerceAtLeast(0L)
            playCandidate(
                player = player,
                httpDataSourceFactory = httpDataSourceFactory,
                playbackErrorState = playbackErrorState,
                isBufferingState = isBufferingState,
                candidatesState = candidatesState,
                candidateIndexState = candidateIndexState,
                streamUrlState = streamUrlState,
                index = candidateIndexState.intValue,
                seekTo = currentPos,
                shouldPlayWhenReady = true
            )
            // Returning here stops the candidate advance below from also running for the same
            // error.
            return
        }

        // For example, at index 0 of three candidates, playback moves to index 1. At index 2,
        // nextIndex 3 equals the size, so the error branch runs instead.
        val nextIndex = candidateIndexState.intValue + 1
        if (nextIndex < candidatesState.value.size) {
            val currentPos = player.currentPosition.coerceAtLeast(0L)
            playCandidate(
                player = player,
                httpDataSourceFactory = httpDataSourceFactory,
                playbackErrorState = playbackErrorState,
                isBufferingState = isBufferingState,
                candidatesState = candidatesState,
                candidateIndexState = candidateIndexState,
                streamUrlState = streamUrlState,
                index = nextIndex,
                seekTo = currentPos,
                shouldPlayWhenReady = true
            )
        } else {
            // Buffering is cleared explicitly because no reload follows to change it.
            isBufferingState.value = false
            // ErrorSanitizer gets the error together with the fallback text, and the controls are
            // shown afterwards so the message is visible.
            playbackErrorState.value =
                ErrorSanitizer.formatPlaybackError(error, "Video could not load. Please try another quality or server.")
            isControlsVisibleState.value = true
        }
    }
}
