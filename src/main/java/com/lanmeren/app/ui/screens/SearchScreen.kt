/*
 * The Search tab: a text field and the matching titles as a grid of MovieCard posters. Typing runs
 * a search through UpdateQueryAction and updateQueryAndSearch, which set the query and hand it to
 * performSearch; the field's ClearQueryButton empties it. performSearch cancels the search still
 * running, then calls MovieRepository.searchResult and writes the results, the loading flag and any
 * error into the screen's states. A query that finds nothing says so.
 */
package com.lanmeren.app.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Search
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.lanmeren.app.data.model.MovieItem
import com.lanmeren.app.data.repository.MovieRepository
import com.lanmeren.app.data.repository.searchResult
import com.lanmeren.app.ui.components.MovieCard
import com.lanmeren.app.ui.components.UserFriendlyErrorView
import com.lanmeren.app.ui.theme.LanmerenBgBlack
import com.lanmeren.app.ui.theme.LanmerenBorder
import com.lanmeren.app.ui.theme.LanmerenRedBright
import com.lanmeren.app.ui.theme.LanmerenTextMuted
import com.lanmeren.app.ui.theme.LanmerenTextPrimary
import com.lanmeren.app.util.ErrorSanitizer
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

/**
 * All search state lives in MutableState holders created here and passed by reference to the
 * helpers below, which lets a coroutine write results back into the screen.
 */
@Composable
fun SearchScreen(
    repository: MovieRepository,
    onClickSearchItem: (MovieItem) -> Unit
) {
    // The scope is tied to this composable, so leaving the composition cancels it along with any
    // search launched in it.
    val scope = rememberCoroutineScope()
    val query = remember { mutableStateOf("") }
    // Holds the most recently launched search so the next call can cancel it first; without it an
    // older response could overwrite newer results.
    val searchJob = remember { mutableStateOf<Job?>(null) }
    val error = remember { mutableStateOf<String?>(null) }
    val results = remember { mutableStateOf<List<MovieItem>>(emptyList()) }
    val isLoading = remember { mutableStateOf(false) }
    // remember with no keys builds ClearQueryButton once, capturing these holders; this is sound
    // because the holders keep their identity for the screen's life and only their values change.
    val clearButton = remember { ClearQueryButton(scope, repository, query, searchJob, error, results, isLoading) }

    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(LanmerenBgBlack)
    ) {
        OutlinedTextField(
            value = query.value,
            onValueChange = { text -> UpdateQueryAction(text, query, scope, searchJob, error, results, isLoading, repository)() },
            modifier = Modifier
                .fillMaxWidth()
                .padding(16.dp),
            placeholder = { Text("Search movies, series, anime…", color = LanmerenTextMuted) },
            leadingIcon = { Icon(Icons.Default.Search, contentDescription = null, tint = LanmerenTextMuted) },
            trailingIcon = { clearButton() },
            singleLine = true,
            shape = RoundedCornerShape(14.dp),
            colors = OutlinedTextFieldDefaults.colors(
                focusedTextColor = LanmerenTextPrimary,
                unfocusedTextColor = LanmerenTextPrimary,
                focusedBorderColor = LanmerenRedBright,
                unfocusedBorderColor = LanmerenBorder,
                cursorColor = LanmerenRedBright
            )
        )
        Box(modifier = Modifier.fillMaxSize()) {
            // Copied to a local val so the smart cast to non-null holds for the message argument
            // below.
            val currentError = error.value
            // Order matters: loading takes precedence over a stale error, and an error takes
            // precedence over the blank and empty checks, so a failed search shows its message
            // rather than a no-results notice.
            when {
                isLoading.value -> {
                    CircularProgressIndicator(modifier = Modifier.align(Alignment.Center), color = LanmerenRedBright)
                }
                currentError != null -> {
                    // Retry re-runs the search with the current field text; because typing clears
                    // the error, that is the text of the search that failed.
                    UserFriendlyErrorView(
                        message = currentError,
                        onRetry = { performSearch(scope, searchJob, error, results, isLoading, repository, query.value) },
                        modifier = Modifier.align(Alignment.Center)
                    )
                }
                // Checked before results so a blank query shows the hint, not the no-match text,
                // even though performSearch leaves results empty for it.
                query.value.isBlank() -> {
                    SearchNotice("Find films, series, anime and short dramas by title.")
                }
                results.value.isEmpty() -> {
                    // trim drops surrounding spaces from the echoed query, e.g. "  abc " shows as
                    // "abc".
                    SearchNotice("No results found for \"${query.value.trim()}\"")
                }
                else -> {
                    // Adaptive fits as many columns of at least 120 dp as the width allows; e.g.
                    // 360 dp minus 32 dp of padding leaves 328 dp, and (328 + 12) / (120 + 12)
                    // gives 2 columns.
                    LazyVerticalGrid(
                        columns = GridCells.Adaptive(120.dp),
                        modifier = Modifier.fillMaxSize(),
                        contentPadding = PaddingValues(start = 16.dp, end = 16.dp, bottom = 100.dp),
                        horizontalArrangement = Arrangement.spacedBy(12.dp),
                        verticalArrangement = Arrangement.spacedBy(16.dp)
                    ) {
                        // No item keys are given, so cards are tracked by position when a new
                        // result list arrives.
                        items(results.value) { movie ->
                            MovieCard(movie = movie, onClick = { onClickSearchItem(movie) })
                        }
                    }
                }
            }
        }
    }
}

/** A centred line of muted text for the empty and no-match states. */
@Composable
private fun SearchNotice(text: String) {
    // Filling the remaining area centres the notice in the space below the search field.
    Box(modifier = Modifier.fillMaxSize().padding(32.dp), contentAlignment = Alignment.Center) {
        Text(text, color = LanmerenTextMuted, fontSize = 14.sp, textAlign = TextAlign.Center)
    }
}

/**
 * Cancels the search still running and starts one for [query]. A blank query only clears the
 * results and the error. Results replace the list; a failure clears it and sets [error].
 */
internal fun performSearch(
    scope: CoroutineScope,
    searchJob: MutableState<Job?>,
    error: MutableState<String?>,
    results: MutableState<List<MovieItem>>,
    isLoading: MutableState<Boolean>,
    repository: MovieRepository,
    query: String
) {
    // Cancelling first keeps a slower earlier request from finishing after this one and
    // overwriting its results.
    searchJob.value?.cancel()
    // The error is cleared on every call, blank queries included, so any edit dismisses a shown
    // error.
    error.value = null
    // Blank covers both empty and whitespace-only text; no request is made, and searchJob keeps
    // pointing at the job just cancelled.
    if (query.isBlank()) {
        results.value = emptyList()
        isLoading.value = false
        return
    }
    // Set before launching so the spinner shows right away; each new call sets it again, even
    // while a previous search was loading.
    isLoading.value = true
    searchJob.value = scope.launch {
        // The second argument is always false here, for typed searches and Retry alike.
        repository.searchResult(query, false)
            .onSuccess { results.value = it }
            .onFailure {
                // Clearing results on failure keeps a previous query's grid from reappearing once
                // the error is dismissed.
                results.value = emptyList()
                error.value = ErrorSanitizer.format(it, "Search failed. Please check your connection.")
            }
        // Runs after either outcome, once searchResult has returned.
        isLoading.value = false
    }
}

/**
 * Sets the search text to [text] and searches for it, as typing into the field does.
 */
internal fun updateQueryAndSearch(
    text: String,
    query: MutableState<String>,
    scope: CoroutineScope,
    searchJob: MutableState<Job?>,
    error: MutableState<String?>,
    results: MutableState<List<MovieItem>>,
    isLoading: MutableState<Boolean>,
    repository: MovieRepository
) {
    // The field's state is set before searching, so the shown text and the searched text match,
    // and Retry later reads the same value.
    query.value = text
    performSearch(scope, searchJob, error, results, isLoading, repository, text)
}
