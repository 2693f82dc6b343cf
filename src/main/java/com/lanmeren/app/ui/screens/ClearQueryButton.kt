/*
 * Wraps the search field's clear control as a callable object. The holder keeps the screen's
 * shared states, scope and repository. Each composition of invoke decides whether to draw the
 * button and wires its click to performSearch.
 */
package com.lanmeren.app.ui.screens

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Clear
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import com.lanmeren.app.data.model.MovieItem
import com.lanmeren.app.data.repository.MovieRepository
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job

/**
 * Trailing icon button for the search field, shown only when [query] is non-empty.
 *
 * Clicking the button clears [query] and runs [performSearch] with an empty query,
 * reusing the same coroutine scope and [MutableState] references passed in.
 *
 * @param scope      Coroutine scope forwarded to [performSearch].
 * @param repository Movie data source forwarded to [performSearch].
 * @param query      Backing search text state; set to "" on tap.
 * @param searchJob  Active [Job] state, forwarded to [performSearch].
 * @param error      Mutable error message state, forwarded to [performSearch].
 * @param results    Mutable results list state, forwarded to [performSearch].
 * @param isLoading  Loading flag, forwarded to [performSearch].
 */
internal class ClearQueryButton(
    private val scope      : CoroutineScope,
    private val repository : MovieRepository,
    private val query      : MutableState<String>,
    private val searchJob  : MutableState<Job?>,
    private val error      : MutableState<String?>,
    private val results  : MutableState<List<MovieItem>>,
    private val isLoading  : MutableState<Boolean>,
){
    @Composable
    operator fun invoke() {
        // Reading query.value during composition means that editing the text recomposes this call,
        // which shows or hides the button.
        if (query.value.isNotEmpty()) {
            // Arguments run left to right, so apply writes "" to query before performSearch
            // starts, and that empty value is passed as the search text. The state write also
            // triggers a recomposition that drops the button.
            IconButton(
                onClick = {performSearch(scope, searchJob, error, results,isLoading, repository, query.apply { value = "" }.value)}
            ) {
                Icon(Icons.Default.Clear, contentDescription = "Clear Search")
            }
        }
    }

}
