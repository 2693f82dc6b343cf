/*
 * Keeps one shared remote configuration in a StateFlow, seeded from a SharedPreferences JSON cache
 * and refreshed from the API on a background scope. Call initialize first, because until prefs is
 * set, caching and dismissal storage do nothing. The query methods read the current flow value, so
 * their answers change once a fetch lands.
 */
package com.lanmeren.app.data.config

import android.content.Context
import android.content.SharedPreferences

import com.google.gson.Gson

import com.lanmeren.app.data.api.ApiClient

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * Dynamic App Configuration Manager.
 * Loads config from the API, caches the response locally via SharedPreferences,
 * and falls back to cached or default values on failure.
 */
object AppConfigManager {

    /**
     * SupervisorJob stops one failed child from cancelling the scope, so later fetches can still
     * launch.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    private val gson = Gson()

    private val _config = MutableStateFlow<AppConfig?>(null)
    /**
     * Stays null until a cached load or a fetch sets it, and collectors receive each replacement.
     */
    val config: StateFlow<AppConfig?> = _config.asStateFlow()

    private var prefs: SharedPreferences? = null

    private const val PREFS_NAME = "lanmeren_app_config_prefs"
    private const val KEY_CACHED_CONFIG = "cached_config_json"
    private const val KEY_DISMISSED_NOTICE_ID = "dismissed_notice_id"

    /**
     * Initializes configuration manager with application context.
     * Loads cached configuration from storage if present, then launches background network fetching.
     */
    fun initialize(context: Context) {
        prefs = context.applicationContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
        
        // Load cached config from SharedPreferences locally to ensure offline fallback availability
        val cachedJson = prefs?.getString(KEY_CACHED_CONFIG, null)
        // Skips both a missing key and a blank stored string before parsing.
        if (!cachedJson.isNullOrBlank()) {
            try {
                // Malformed JSON throws and leaves the flow at null. The fetch launched below may
                // later replace this value.
                val cachedConfig = gson.fromJson(cachedJson, AppConfig::class.java)
                _config.value = cachedConfig
            } catch (_: Exception) {
                // Ignore deserialization crashes safely
            }
        }

        // Fetch fresh configuration in the background
        fetchLatestConfig()
    }

    /**
     * Fetches the latest configuration from the API in the background.
     */
    fun fetchLatestConfig(onComplete: ((AppConfig?) -> Unit)? = null) {
        // Each call starts its own coroutine, so overlapping calls can finish in any order and the
        // last one to finish wins.
        scope.launch {
            try {
                val response = ApiClient.apiService.getAppConfig()

                // Update local cache
                _config.value = response
                val jsonStr = gson.toJson(response)
                // The flow is already updated before this asynchronous write, so readers never
                // wait on disk.
                prefs?.edit()?.putString(KEY_CACHED_CONFIG, jsonStr)?.apply()
                
                onComplete?.invoke(response)
            } catch (_: Exception) {
                // In case of failure, maintain currently cached or fallback values
                if (_config.value == null) {
                    // With no cached value, an empty AppConfig makes every query below return
                    // false.
                    _config.value = AppConfig()
                }
                // Receives the surviving value even on failure, so this argument alone cannot tell
                // failure from success.
                onComplete?.invoke(_config.value)
            }
        }
    }

    /**
     * Check if remote server maintenance is active
     */
    fun isMaintenanceActive(): Boolean {
        // Comparing with true turns a null config or a null maintenance block into false.
        return _config.value?.maintenance?.enabled == true
    }

    /**
     * Check if an app update is available by comparing the latest version code with this build's version code
     */
    fun isUpdateAvailable(): Boolean {
        val updateConfig = _config.value?.update
        // A missing update block or version falls back to 4, so the check yields false; for
        // example, latest 5 gives 5 > 4, which is true.
        val currentVersionCode = 4
        val latestVersionCode = updateConfig?.latestVersionCode ?: currentVersionCode
        return latestVersionCode > currentVersionCode
    }

    /**
     * Check if the current app update is forced
     */
    fun isUpdateForced(): Boolean {
        val updateConfig = _config.value?.update ?: return false
        val currentVersionCode = 4
        // Forced when the build is below the minimum, for example minVersionCode 5 > 4, or when
        // the server flag is set, even without a newer version.
        return updateConfig.minVersionCode > currentVersionCode || updateConfig.forceUpdate
    }

    /**
     * Check if we should show an active announcement to the user
     */
    fun shouldShowAnnouncement(): Boolean {
        val announcement = _config.value?.announcement ?: return false
        // A disabled announcement or one with an empty message is never shown, whatever its
        // dismissal state.
        if (!announcement.enabled || announcement.message.isNullOrBlank()) {
            return false
        }
        
        // Prevent repeating the popup for the same announcement ID on every refresh if user dismissed it
        val activeNoticeId = announcement.id
        // Before initialize, prefs is null, so dismissedId is null and an announcement with a null
        // id counts as dismissed.
        val dismissedId = prefs?.getString(KEY_DISMISSED_NOTICE_ID, "")
        
        // Only the last dismissed id is stored, so dismissing notice_001 does not hide a later
        // notice_002.
        val isDismissed = dismissedId == activeNoticeId
        return !isDismissed
    }

    /**
     * Dismiss the current notification locally
     */
    fun dismissAnnouncement(id: String) {
        // Overwrites the single stored id, and nothing is written before initialize.
        prefs?.edit()?.putString(KEY_DISMISSED_NOTICE_ID, id)?.apply()
    }
}
