/*
 * Holds two shared composable pieces for a bottom sheet: a custom drag handle and a close icon.
 * Both use translucent white, so they depend on a dark surface behind them.
 *
 * Beside them stands the sheet they belong to, the detail page's download sheet: it loads the
 * title's stream sources and lists them as qualities, highest resolution first with MP4 before
 * other formats at the same resolution, lists the title's audio editions (the title itself and its
 * releases under the same name with another language tag), and starts the chosen quality of the
 * chosen edition through startDownloadAction.
 */
package com.lanmeren.app.ui.components

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.BottomSheetDefaults
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.IconButton
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.RadioButton
import androidx.compose.material3.RadioButtonDefaults
import androidx.compose.material3.Text
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.sp
import coil.compose.AsyncImage
import com.lanmeren.app.data.download.DownloadAudioOption
import com.lanmeren.app.data.download.DownloadItem
import com.lanmeren.app.data.download.DownloadManagerHelper
import com.lanmeren.app.data.download.DownloadQualityOption
import com.lanmeren.app.data.model.StreamSource
import com.lanmeren.app.data.repository.MovieRepository
import com.lanmeren.app.data.repository.findEditions
import com.lanmeren.app.data.repository.languageTagOf
import com.lanmeren.app.ui.player.extractRes
import com.lanmeren.app.ui.theme.LanmerenFontFamily
import com.lanmeren.app.ui.theme.LanmerenRed
import com.lanmeren.app.ui.theme.LanmerenSurfaceElevated
import com.lanmeren.app.ui.theme.LanmerenTextMuted
import com.lanmeren.app.ui.theme.LanmerenTextPrimary
import com.lanmeren.app.ui.theme.LanmerenTextSecondary
import java.util.Locale
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/**
 * Both lambdas are created once when the object is initialised, so the sheet passes Compose the
 * same instances as its drag handle and close-button content on every recomposition.
 */
@OptIn(ExperimentalMaterial3Api::class)
object DownloadOptionsBottomSheetSingletons {
	/**
	 * Replaces the default handle size with a 36 by 4 dp bar at 30% white.
	 */
	internal val DragHandle: @Composable () -> Unit =
		{
			BottomSheetDefaults.DragHandle(
				width = 36.dp,
				height = 4.dp,
				color = Color.White.copy(
					alpha = 0.3f,
				),
			)
		}

	/**
	 * At 70% white, the close icon is brighter than the handle.
	 */
	internal val CloseIcon: @Composable () -> Unit =
		{
			Icon(
				imageVector = Icons.Default.Close,
				contentDescription = "Close",
				tint = Color.White.copy(
					alpha = 0.7f,
				),
			)
		}
}

/**
 * Season 0 with episode 0 downloads the whole movie. The sheet closes itself through onDismiss
 * once a download has started, after onDownloadStarted has been told of the new item.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun DownloadOptionsBottomSheet(
    title: String,
    posterUrl: String,
    subtitle: String,
    subjectId: String,
    detailPath: String,
    season: Int,
    episode: Int,
    episodeTitle: String,
    repository: MovieRepository,
    downloadHelper: DownloadManagerHelper,
    onDismiss: () -> Unit,
    onDownloadStarted: (DownloadItem) -> Unit
) {
    // Read during composition because the click handler runs outside it and cannot read
    // LocalContext; the captured context is handed to startDownloadAction.
    val context = LocalContext.current
    // Coroutines launched here belong to the sheet's composition and are cancelled when the sheet
    // leaves it.
    val scope = rememberCoroutineScope()
    // Null means the stream lookup has not finished, and an empty list means it finished with
    // nothing usable; the list below shows a spinner or a message for these two cases.
    var qualityOptions by remember { mutableStateOf<List<DownloadQualityOption>?>(null) }
    // Kept as a MutableIntState so QualityOptionCard can write the choice directly. It starts at
    // 0, which after sorting is the highest resolution.
    val selectedQualityIndex = remember { mutableIntStateOf(0) }
    // The title itself is the first edition until the search for the others returns.
    val audioOptions = remember { mutableStateOf(listOf(DownloadAudioOption(languageTagOf(title) ?: "Original", subjectId, detailPath, isDefault = true))) }
    // Index into audioOptions; 0 is the entry for the title itself, which is always first.
    val selectedAudioIndex = remember { mutableIntStateOf(0) }
    // True from the tap until startDownloadAction returns; while set, the button is disabled, so a
    // second tap cannot start a duplicate download.
    var isStarting by remember { mutableStateOf(false) }

    // Reruns, cancelling any earlier run, whenever one of the four keys changes. The qualities are
    // published before the edition search starts, so they appear without waiting for it. A failed
    // lookup becomes null through getOrNull and ends as an empty list, which shows the no-stream
    // message.
    LaunchedEffect(subjectId, detailPath, season, episode) {
        val stream = repository.getStream(subjectId, detailPath, season, episode).getOrNull()
        // MP4 sources and HLS entries go into one list; orEmpty covers both a missing stream and a
        // missing list, so no null reaches the sort.
        qualityOptions = (stream?.sources.orEmpty() + stream?.hls.orEmpty())
            .sortedWith(Mp4FirstOnTie(HighestResolutionFirst()))
            .map { it.toQualityOption() }
        // take(1) keeps only the default entry before appending, so a rerun replaces the earlier
        // search results instead of adding to them.
        audioOptions.value = audioOptions.value.take(1) + otherAudioEditions(repository, title, subjectId)
    }

    // The sheet opens fully expanded, skipping the half-height state.
    ModalBottomSheet(
        onDismissRequest = onDismiss,
        sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true),
        containerColor = Color(0xFF0D1017),
        dragHandle = DownloadOptionsBottomSheetSingletons.DragHandle
    ) {
        // navigationBarsPadding keeps the download button clear of the system navigation bar.
        Column(Modifier.fillMaxWidth().padding(horizontal = 20.dp).navigationBarsPadding()) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                AsyncImage(
                    model = posterUrl,
                    contentDescription = title,
                    modifier = Modifier.width(48.dp).height(68.dp).clip(RoundedCornerShape(8.dp)).background(LanmerenSurfaceElevated),
                    contentScale = ContentScale.Crop
                )
                Spacer(Modifier.width(12.dp))
                // The weight gives the text every bit of width the poster and close button leave,
                // so long titles wrap or ellipsize instead of pushing the close button off the
                // row.
                Column(Modifier.weight(1f)) {
                    Text(title, color = LanmerenTextPrimary, fontFamily = LanmerenFontFamily, fontSize = 16.sp, fontWeight = FontWeight.Bold, maxLines = 2, overflow = TextOverflow.Ellipsis)
                    Text(subtitle, color = LanmerenTextSecondary, fontSize = 12.sp)
                    // Shown only when it adds something; an episode title equal to the subtitle
                    // would repeat the line above it.
                    if (episodeTitle.isNotBlank() && episodeTitle != subtitle) {
                        Text(episodeTitle, color = LanmerenTextMuted, fontSize = 11.sp, maxLines = 1, overflow = TextOverflow.Ellipsis)
                    }
                }
                IconButton(onClick = onDismiss, content = DownloadOptionsBottomSheetSingletons.CloseIcon)
            }
            Spacer(Modifier.height(14.dp))
            // Copied into a local val because the delegated state property cannot be smart-cast;
            // the when below and selectedQuality need a stable non-null check.
            val qualities = qualityOptions
            // fill = false lets the list be shorter than the space it is given, and the 420 dp cap
            // keeps a long list from pushing the button off the sheet.
            LazyColumn(Modifier.weight(1f, fill = false).heightIn(max = 420.dp)) {
                item { SheetSectionLabel("VIDEO QUALITY") }
                when {
                    qualities == null -> item {
                        Box(Modifier.fillMaxWidth().padding(16.dp), contentAlignment = Alignment.Center) {
                            CircularProgressIndicator(Modifier.size(28.dp), color = LanmerenRed, strokeWidth = 2.5.dp)
                        }
                    }
                    qualities.isEmpty() -> item {
                        Text("No downloadable stream found for this title.", color = LanmerenTextMuted, fontSize = 13.sp, modifier = Modifier.padding(vertical = 8.dp))
                    }
                    else -> items(qualities.size) { index ->
                        QualityOptionCard(qualities[index], index, selectedQualityIndex)
                    }
                }
                item { SheetSectionLabel("AUDIO LANGUAGE") }
                // Audio rows are listed whatever the quality state is, so an edition can be chosen
                // while qualities are still loading.
                items(audioOptions.value.size) { index -> AudioOptionItem(index, audioOptions, selectedAudioIndex) }
            }
            Spacer(Modifier.height(14.dp))
            // Null while loading, when there are no sources, or when the stored index is past the
            // end of the list; null disables the button.
            val selectedQuality = qualities?.getOrNull(selectedQualityIndex.intValue)
            // The audio index falls back to the first entry, which always exists because every
            // update keeps the default edition at position 0.
            Button(
                onClick = {
                    val audio = audioOptions.value.getOrNull(selectedAudioIndex.intValue) ?: audioOptions.value.first()
                    isStarting = true
                    // The toasts after the stream lookup need the main thread.
                    scope.launch(Dispatchers.Main) {
                        // The chosen edition's own subject and path are passed, not the sheet's,
                        // and only the quality's resolution label is passed, not its StreamSource.
                        startDownloadAction(
                            repository, audio.subjectId, audio.detailPath, season, episode,
                            selectedQuality?.resolutionLabel ?: "1080p", downloadHelper, title, posterUrl,
                            episodeTitle, audio.languageLabel, context, onDownloadStarted, onDismiss
                        )
                        // Runs after the suspending start call returns and re-enables the button
                        // if the sheet is still showing.
                        isStarting = false
                    }
                },
                enabled = selectedQuality != null && !isStarting,
                modifier = Modifier.fillMaxWidth().height(52.dp),
                shape = RoundedCornerShape(12.dp),
                colors = ButtonDefaults.buttonColors(containerColor = LanmerenRed, contentColor = Color.White)
            ) {
                DownloadButtonContent(selectedQuality)
            }
            Spacer(Modifier.height(16.dp))
        }
    }
}

/** One quality row: label, tag, format and size, highlighted like the audio cards when chosen. */
@Composable
private fun QualityOptionCard(option: DownloadQualityOption, index: Int, selectedQualityIndex: MutableIntState) {
    // Each card compares its own index with the shared state, so one tap moves the highlight
    // across the whole list.
    val isSelected = selectedQualityIndex.intValue == index
    Card(
        modifier = Modifier.fillMaxWidth().padding(vertical = 3.dp).clickable { selectedQualityIndex.intValue = index },
        colors = CardDefaults.cardColors(containerColor = if (isSelected) Color(0xFF2A0E12) else Color(0xFF141822)),
        border = BorderStroke(if (isSelected) 1.dp else 0.5.dp, if (isSelected) LanmerenRed else Color(0x18FFFFFF)),
        shape = RoundedCornerShape(10.dp)
    ) {
        Row(Modifier.fillMaxWidth().padding(horizontal = 14.dp, vertical = 12.dp), verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            Text(option.resolutionLabel, color = LanmerenTextPrimary, fontSize = 15.sp, fontWeight = FontWeight.Bold)
            Text(option.qualityTag, color = LanmerenTextSecondary, fontSize = 12.sp)
            // Locale.US keeps the upper-casing the same on every device, so "mp4" always becomes
            // "MP4".
            Text(option.format.uppercase(Locale.US), color = Color(0xFF29B6F6), fontSize = 11.sp, fontWeight = FontWeight.Bold)
            // Pushes the size text to the card's end edge.
            Spacer(Modifier.weight(1f))
            Text(option.estimatedSize, color = LanmerenTextMuted, fontSize = 12.sp)
        }
    }
}

@Composable
private fun SheetSectionLabel(text: String) {
    Text(text, color = LanmerenTextSecondary, fontSize = 11.sp, fontWeight = FontWeight.Bold, letterSpacing = 1.sp, modifier = Modifier.padding(top = 8.dp, bottom = 4.dp))
}

/**
 * A quality row for a source: a 1080p MP4 of "734003200" bytes gives "1080p", "Full HD", "700 MB",
 * "MP4". A source without a resolution keeps its quality text, and an unknown size stays empty.
 */
internal fun StreamSource.toQualityOption(): DownloadQualityOption {
    // A result of 0 or less counts as unknown resolution: the label then falls back to the
    // source's quality text, and the tag becomes "SD".
    val res = extractRes(this)
    // A size that is not a plain integer yields null and is shown as its raw text.
    val bytes = size?.toLongOrNull()
    return DownloadQualityOption(
        resolutionLabel = if (res > 0) "${res}p" else quality,
        qualityTag = when {
            res >= 2160 -> "4K"
            res >= 1080 -> "Full HD"
            res >= 720 -> "HD"
            else -> "SD"
        },
        streamSource = this,
        estimatedSize = when {
            bytes == null -> size.orEmpty()
            // At 1 GiB and above it shows one decimal in GB: 2147483648 bytes gives "2.0 GB". Just
            // below the threshold it rounds up in MB, so 1073741823 bytes gives "1024 MB".
            // Locale.US keeps the decimal point a dot.
            bytes >= 1024L * 1024 * 1024 -> String.format(Locale.US, "%.1f GB", bytes / (1024.0 * 1024 * 1024))
            else -> String.format(Locale.US, "%.0f MB", bytes / (1024.0 * 1024))
        },
        format = format
    )
}

/** The title's other language editions, each under its own subject, labelled by its tag. */
private suspend fun otherAudioEditions(repository: MovieRepository, title: String, subjectId: String): List<DownloadAudioOption> =
    repository.findEditions(title)
        .filter { it.actualId != subjectId }
        .map { DownloadAudioOption(languageTagOf(it.displayTitle) ?: "Original", it.actualId, it.detailSlug) }
