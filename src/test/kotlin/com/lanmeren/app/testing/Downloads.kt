package com.lanmeren.app.testing

import com.lanmeren.app.data.download.DownloadManagerHelper
import java.io.Closeable
import java.net.InetAddress
import java.net.ServerSocket
import java.net.Socket
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.cancelAndJoin
import kotlinx.coroutines.job
import kotlinx.coroutines.runBlocking
import org.robolectric.shadows.ShadowLooper
import stubs.server.StandInServer

/** The stand-in server's media file, which every /media/ address serves. */
val sampleMedia: ByteArray by lazy {
    StandInServer::class.java.getResourceAsStream("/stubs/server/sample.mp4")!!.use { it.readBytes() }
}

/**
 * Forgets DownloadManagerHelper's singleton, which would otherwise outlive the test's application, once its
 * jobs have ended, so that none of them sends the service a stop during the next test.
 */
fun resetDownloadHelper() {
    val instance = DownloadManagerHelper::class.java.getDeclaredField("INSTANCE").apply { isAccessible = true }
    val helper = instance.get(null) ?: return
    val scope = DownloadManagerHelper::class.java.getDeclaredField("downloadScope").apply { isAccessible = true }.get(helper)
    runBlocking { (scope as CoroutineScope).coroutineContext.job.children.forEach { it.cancelAndJoin() } }
    instance.set(null, null)
}

/** Polls in real time, idling the paused main looper, until the condition holds. */
fun waitFor(timeoutMs: Long = 15_000, condition: () -> Boolean) {
    val deadline = System.currentTimeMillis() + timeoutMs
    while (!condition()) {
        check(System.currentTimeMillis() < deadline) { "condition not met in $timeoutMs ms" }
        ShadowLooper.idleMainLooper()
        Thread.sleep(10)
    }
}

/** A loopback address that accepts connections and answers none unless told, so a download from it stays running. */
class StalledServer : Closeable {
    private val socket = ServerSocket(0, 10, InetAddress.getByName("127.0.0.1"))
    private val held = mutableListOf<Socket>()
    val url = "http://127.0.0.1:${socket.localPort}/media/stalled.mp4"

    init {
        Thread {
            runCatching { while (true) socket.accept().also { synchronized(held) { held += it } } }
        }.apply { isDaemon = true }.start()
    }

    val connections: Int get() = synchronized(held) { held.size }

    /** Answers the [index]th connection, oldest first, with an empty 200 response. */
    fun answer(index: Int) = synchronized(held) { held[index] }.getOutputStream()
        .write("HTTP/1.1 200 OK\r\nContent-Length: 0\r\n\r\n".toByteArray())

    override fun close() {
        socket.close()
        synchronized(held) { held.forEach { it.close() } }
    }
}
