/*
 * Packs a query update and its search into a no-argument function object that can be stored and
 * run later.
 */
package com.lanmeren.app.ui.screens

import androidx.compose.runtime.MutableState
import com.lanmeren.app.data.model.MovieItem
import com.lanmeren.app.data.repository.MovieRepository
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job

/**
 * Deferred call to [updateQueryAndSearch] with the captured text, states, scope and repository.
 */
class UpdateQueryAction (private val text: String,private val query: MutableState<String>,private val scope: CoroutineScope,private val searchJob: MutableState<Job?>,private val error: MutableState<String?>,private val results : MutableState<List<MovieItem>>,private val isLoading :  MutableState<Boolean>,private val repository : MovieRepository): () -> Any? {
    /**
     * The text is fixed when the action is built, so later edits to query don't change it. The
     * result of updateQueryAndSearch is returned unchanged.
     */
    override fun invoke() = updateQueryAndSearch(text, query, scope, searchJob, error, results, isLoading, repository)

}
