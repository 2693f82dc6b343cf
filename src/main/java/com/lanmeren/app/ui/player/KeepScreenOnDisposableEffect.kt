/*
 * On disposal, clears keepScreenOn on the window's decor view; a null window does nothing.
 */
package com.lanmeren.app.ui.player

import android.view.Window
import androidx.compose.runtime.DisposableEffectResult

class KeepScreenOnDisposableEffect(
    private val window: Window?
) : DisposableEffectResult {
    override fun dispose() {
        window?.decorView?.keepScreenOn = false
    }
}
