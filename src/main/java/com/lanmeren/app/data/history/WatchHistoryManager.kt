/*
 * Stores per-episode playback progress as a single Gson-encoded JSON list in private
 * SharedPreferences, keyed by subject, season and episode. Every read decodes the whole list
 * afresh through getStoredList. The synchronized writers decode, modify and re-encode it, so each
 * change rewrites the full list. Queries return a recency-sorted list or one matching entry.
 */
package com.lanmeren.app.data.history

import android.content.Context
import android.content.SharedPreferences
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken

class WatchHistoryManager(context: Context) {
    private val prefs: SharedPreferences = context.getSharedPreferences("lanmeren_watch_history", Context.MODE_PRIVATE)
    private val gson = Gson()
    private val historyKey = "key_history_items"

    /**
     * Returns an empty list when nothing is stored or the JSON fails to parse, so an unreadable
     * value is dropped and the next save replaces it.
     */
    private fun getStoredList(): MutableList<WatchHistoryItem> {
        val json = prefs.getString(historyKey, null) ?: return mutableListOf()
        return try {
            val type = object : TypeToken<MutableList<WatchHistoryItem>>() {}.type
            gson.fromJson<MutableList<WatchHistoryItem>>(json, type) ?: mutableListOf()
        } catch (e: Exception) {
            mutableListOf()
        }
    }

    @Synchronized
    fun saveProgress(
        subjectId: String,
        detailPath: String,
        title: String,
        posterUrl: String,
        season: Int,
        episode: Int,
        positionMs: Long,
        durationMs: Long,
        isShortTv: Boolean = false
    ) {
        // Positions under 3 s are not recorded: 2_500 ms is ignored, while 3_000 ms is saved.
        if (subjectId.isBlank() || positionMs < 3_000L) return

        val list = getStoredList()
        val index = list.indexOfFirst {
            it.subjectId == subjectId && it.season == season && it.episode == episode
        }

        val item = WatchHistoryItem(
            subjectId = subjectId,
            detailPath = detailPath,
            title = title,
            posterUrl = posterUrl,
            season = season,
            episode = episode,
            positionMs = positionMs,
            durationMs = durationMs,
            updatedAt = System.currentTimeMillis(),
            isShortTv = isShortTv
        )

        // An existing entry for the episode is replaced in place, and a new one goes to the front,
        // so the list stays roughly newest-first without sorting.
        if (index != -1) {
            list[index] = item
        } else {
            list.add(0, item)
        }

        // Keep the latest 50 items only
        val finalizedList = if (list.size > 50) {
            // Sorting by updatedAt before take(50) drops the least recent entries, so 51 entries
            // become 50 without the oldest.
            list.sortedByDescending { it.updatedAt }.take(50)
        } else {
            list
        }

        prefs.edit().putString(historyKey, gson.toJson(finalizedList)).apply()
    }

    fun getProgress(subjectId: String, season: Int = 1, episode: Int = 1): WatchHistoryItem? {
        val list = getStoredList()
        // Falls back to the first stored entry for the same subject, so asking for S2E3 with only
        // S1E5 saved returns S1E5.
        return list.find { it.subjectId == subjectId && it.season == season && it.episode == episode }
            ?: list.find { it.subjectId == subjectId }
    }

    fun getContinueWatchingList(): List<WatchHistoryItem> {
        return getStoredList()
            .filter { !it.isFinished && it.positionMs > 5_000L }
            .sortedByDescending { it.updatedAt }
    }

    fun getAllHistory(): List<WatchHistoryItem> {
        return getStoredList().sortedByDescending { it.updatedAt }
    }

    @Synchronized
    fun remove(subjectId: String, season: Int = 1, episode: Int = 1) {
        val list = getStoredList()
        val removed = list.removeAll {
            it.subjectId == subjectId && it.season == season && it.episode == episode
        }
        if (removed) {
            prefs.edit().putString(historyKey, gson.toJson(list)).apply()
        }
    }

    @Synchronized
    fun clearAll() {
        prefs.edit().remove(historyKey).apply()
    }
}
