/*
 * Cleanup run when its disposable effect leaves composition: returns the activity to portrait,
 * shows the system bars and releases the audio boost helper.
 */
package com.lanmeren.app.ui.screens

import android.app.Activity
import android.content.pm.ActivityInfo
import android.view.Window
import androidx.compose.runtime.DisposableEffectResult
import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsCompat
import com.lanmeren.app.util.AudioBoostHelper

class FullscreenRestore(
    private val activity: Activity?,
    private val window: Window?,
    private val audioBoostHelper: AudioBoostHelper
) : DisposableEffectResult {
    override fun dispose() {
        // A null activity or window skips just that step; the helper is still released.
        activity?.requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
        if (window != null) WindowCompat.getInsetsController(window, window.decorView).show(WindowInsetsCompat.Type.systemBars())
        audioBoostHelper.release()
    }
}
