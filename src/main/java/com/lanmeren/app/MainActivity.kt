/*
 * Hosts the whole app UI in one Compose tree that chooses a root screen from local splash state,
 * the remote config and the signed-in user, and crossfades between them. On first composition it
 * warms the movie repository and asks for notification permission, ignoring any failure so startup
 * continues. The main scaffold gets the shared repository and a play callback that logs the play,
 * then opens either the short-TV player or the regular player. An update dialog is drawn over
 * whichever root screen is showing.
 */
package com.lanmeren.app

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.animation.Crossfade
import androidx.compose.animation.core.tween
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import com.lanmeren.app.data.analytics.AnalyticsHelper
import com.lanmeren.app.data.auth.AuthManager
import com.lanmeren.app.data.config.AppConfigManager
import com.lanmeren.app.data.repository.MovieRepository
import com.lanmeren.app.data.repository.getTrendingResult
import com.lanmeren.app.ui.components.AppUpdateDialog
import com.lanmeren.app.ui.player.PlayerActivity
import com.lanmeren.app.ui.player.ShortTvPlayerActivity
import com.lanmeren.app.ui.screens.LoginScreen
import com.lanmeren.app.ui.screens.MaintenanceScreen
import com.lanmeren.app.ui.screens.SplashScreen
import com.lanmeren.app.ui.theme.LanmerenTheme
import com.onesignal.OneSignal
import unnamed.spm

class MainActivity : ComponentActivity() {

    /**
     * Created with the activity and passed to the main scaffold, so the warm-up call and the later
     * screens use the same instance.
     */
    private val repository = MovieRepository()

    companion object {
        // Runs once, when the class is loaded, before any instance's onCreate.
        init {
            spm.classes4Init0(0)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContent {
            LanmerenTheme {
                // Splash state
                var showSplash by remember { mutableStateOf(true) }

                // Warm up the backend
                LaunchedEffect(Unit) {
                    // LaunchedEffect(Unit) runs when this composition starts, not on each
                    // recomposition. Errors are swallowed and the result is discarded because only
                    // the call itself matters here.
                    try { repository.getTrendingResult(forceRefresh = false, page = 1, pageSize = 6) } catch (_: Exception) {}

                    // Request push notification permission
                    try {
                        OneSignal.Notifications.requestPermission(true)
                    } catch (_: Exception) {}
                }

                // Observe Authentication State and App Configs
                val currentUser by AuthManager.currentUser.collectAsState()
                val appConfig by AppConfigManager.config.collectAsState()
                // A null config, or a config without a maintenance section, counts as not in
                // maintenance, so the app carries on while the config is still loading.
                val isMaintenance = appConfig?.maintenance?.enabled == true

                // The dismissal lives only as long as this remembered state, so recreating the
                // activity shows the dialog again.
                var hasDismissedUpdate by remember { mutableStateOf(false) }

                // Crossfade between the root screens
                Crossfade(
                    targetState = if (showSplash) "splash" else if (isMaintenance) "maintenance" else if (currentUser == null) "login" else "main",
                    animationSpec = tween(350),
                    label = "app_root_crossfade"
                ) { targetScreen ->
                    when (targetScreen) {
                        "splash" -> {
                            // The target screen is chosen in a fixed order: splash first, then
                            // maintenance, then login when there is no user, otherwise main. For
                            // example, with splash finished, maintenance enabled and a user signed
                            // in, the target is "maintenance".
                            SplashScreen(
                                onSplashFinished = { showSplash = false }
                            )
                        }
                        "maintenance" -> {
                            // Retry only refetches the config. The screen changes once the config
                            // flow emits a value with maintenance switched off.
                            MaintenanceScreen(
                                maintenanceConfig = appConfig?.maintenance,
                                onRetry = { AppConfigManager.fetchLatestConfig() }
                            )
                        }
                        "login" -> {
                            // The callback is empty because the screen switches once
                            // AuthManager.currentUser turns non-null and the target is worked out
                            // again.
                            LoginScreen(
                                onLoginSuccess = {}
                            )
                        }
                        else -> {
                            MainAppScaffold(
                                repository = repository,
                                onStartPlayer = { subjectId, detailPath, title, posterUrl, season, episode, isTv ->
                                    AnalyticsHelper.logPlayMedia(subjectId, title, season, episode, isTv)

                                    val intent = if (isTv) {
                                        // Both player activities get the same arguments; isTv
                                        // alone decides which one is started.
                                        ShortTvPlayerActivity.createIntent(
                                            this@MainActivity, subjectId, detailPath, title, posterUrl, season, episode
                                        )
                                    } else {
                                        PlayerActivity.createIntent(
                                            this@MainActivity, subjectId, detailPath, title, posterUrl, season, episode
                                        )
                                    }
                                    startActivity(intent)
                                }
                            )
                        }
                    }

                    // Show the update dialog once splash and maintenance are over, unless it was dismissed
                    val updateConfig = appConfig?.update
                    val hasUpdate = AppConfigManager.isUpdateAvailable()

                    // This sits after the when block, so the dialog draws over the current screen.
                    // It stays hidden during splash and maintenance even when an update exists,
                    // and the null check keeps the config that is passed in non-null.
                    if (!showSplash && !isMaintenance && hasUpdate && !hasDismissedUpdate && updateConfig != null) {
                        val isForced = AppConfigManager.isUpdateForced()
                        AppUpdateDialog(
                            update = updateConfig,
                            isForced = isForced,
                            onDismiss = { hasDismissedUpdate = true }
                        )
                    }
                }
            }
        }
    }
}
