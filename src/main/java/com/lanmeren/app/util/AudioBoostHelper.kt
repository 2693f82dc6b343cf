/*
 * Raises playback loudness on one audio session through the platform LoudnessEnhancer, mapping a
 * boost level of 100–200 percent to a target gain in millibels. attachToSession builds a fresh
 * enhancer for a session and applies the current boostPercent. setBoostLevel and toggleNextBoost
 * change the level and push it to any attached enhancer. The level outlives release, so a later
 * attach reapplies it.
 */
package com.lanmeren.app.util

import android.media.audiofx.LoudnessEnhancer
import android.util.Log

/**
 * Wraps Android LoudnessEnhancer to provide audio gain of 100%–200%.
 * Attaches to a player via its audioSessionId.
 */
class AudioBoostHelper {

    private var loudnessEnhancer: LoudnessEnhancer? = null
    /**
     * -1 means no session is attached. Together with a non-null enhancer, this id lets
     * attachToSession skip rebuilding for the same session.
     */
    private var currentSessionId: Int = -1

    // Boost level 100% (normal) to 200% (double volume)
    var boostPercent: Int = 100
        private set

    val isBoostActive: Boolean get() = boostPercent > 100

    /**
     * Attach to an audio session to enable boost.
     * Call this whenever the player's audioSessionId is available.
     */
    fun attachToSession(audioSessionId: Int) {
        // Ids of zero or below are ignored and leave any current enhancer attached.
        if (audioSessionId <= 0) return
        if (currentSessionId == audioSessionId && loudnessEnhancer != null) return

        // The id is set before construction, so if the constructor throws, the id is kept with a
        // null enhancer and the next call for that id retries.
        release() // Release old enhancer
        try {
            currentSessionId = audioSessionId
            loudnessEnhancer = LoudnessEnhancer(audioSessionId).apply {
                setEnabled(boostPercent > 100)
                setTargetGain(calculateGainMb(boostPercent))
            }
            Log.d("AudioBoostHelper", "Attached LoudnessEnhancer to session $audioSessionId (gain=${calculateGainMb(boostPercent)}mB)")
        } catch (e: Exception) {
            Log.w("AudioBoostHelper", "Failed to attach LoudnessEnhancer: ${e.message}")
        }
    }

    /**
     * Set boost level: 100 (normal) → 200 (double).
     */
    fun setBoostLevel(percent: Int) {
        // Out-of-range input is clamped, so 250 becomes 200 and 40 becomes 100. With no enhancer
        // attached, only the stored level changes.
        boostPercent = percent.coerceIn(100, 200)
        val gainMb = calculateGainMb(boostPercent)
        val enabled = boostPercent > 100
        try {
            loudnessEnhancer?.apply {
                setEnabled(enabled)
                // At 100 the effect is only disabled, and the last target gain stays set.
                if (enabled) setTargetGain(gainMb)
            }
        } catch (e: Exception) {
            Log.w("AudioBoostHelper", "Error applying boost gain: ${e.message}")
        }
    }

    /**
     * Cycles to the next boost state: 100 -> 130 -> 160 -> 200 -> 100
     */
    fun toggleNextBoost(): Int {
        // A level outside the cycle, such as 150 set through setBoostLevel, wraps to 100.
        val next = when (boostPercent) {
            100 -> 130
            130 -> 160
            160 -> 200
            else -> 100
        }
        setBoostLevel(next)
        return next
    }

    /**
     * Release the LoudnessEnhancer.
     */
    fun release() {
        try { loudnessEnhancer?.apply { setEnabled(false); release() } } catch (_: Exception) {}
        loudnessEnhancer = null
        currentSessionId = -1
    }

    /**
     * Convert percentage to millibels gain.
     * 100% = 0mB (unity), 150% = ~1000mB (+10dB), 200% = ~2000mB (+20dB)
     */
    private fun calculateGainMb(percent: Int): Int {
        // Worked values: 130 gives 30 / 100 × 2000 = 600 mB, 160 gives 1200 mB and 200 gives 2000
        // mB.
        if (percent <= 100) return 0
        // Map 100-200% to 0-2000mB (0 to +20dB)
        return ((percent - 100) / 100f * 2000).toInt()
    }
}
