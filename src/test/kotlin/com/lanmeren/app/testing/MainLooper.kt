package com.lanmeren.app.testing

import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.async
import org.robolectric.shadows.ShadowLooper

/**
 * Runs a suspend call on the main thread the way the app's screens do, idling the paused main looper
 * (and waiting for background threads) until it finishes, so callbacks posted to the main thread arrive.
 */
@OptIn(kotlinx.coroutines.DelicateCoroutinesApi::class)
fun <T> runOnMain(timeoutMs: Long = 20_000, block: suspend () -> T): T {
    val call = GlobalScope.async(Dispatchers.Main.immediate, CoroutineStart.DEFAULT) { block() }
    val deadline = System.currentTimeMillis() + timeoutMs
    while (!call.isCompleted) {
        check(System.currentTimeMillis() < deadline) { "call did not finish in $timeoutMs ms" }
        ShadowLooper.idleMainLooper()
        Thread.sleep(5)
    }
    @Suppress("OPT_IN_USAGE")
    return call.getCompleted()
}
