/*
 * Turns throwables and raw error text into short user-facing messages, with separate entry points
 * for general, playback and sign-in failures. Each entry point first walks the cause chain through
 * isNetworkError and isTimeoutError, then matches substrings of the message. General messages end
 * in sanitizeRawString, which hides anything that looks technical behind a fallback. The object
 * keeps no mutable state.
 */
package com.lanmeren.app.util

import java.io.InterruptedIOException
import java.net.ConnectException
import java.net.SocketTimeoutException
import java.net.UnknownHostException

import javax.net.ssl.SSLException

object ErrorSanitizer {

    /**
     * These are lower-case substrings tested against lower-cased text. A hit anywhere makes
     * sanitizeRawString return the fallback, so short entries like "http" or "credential" hide
     * many messages.
     */
    private val DEVELOPER_JARGON_PATTERNS = listOf(
        "exception",
        "throwable",
        "nullpointer",
        "retrofit",
        "okhttp",
        "http",
        "stacktrace",
        "at com.",
        "at java.",
        "at android.",
        "errno",
        "connection refused",
        "econnreset",
        "broken pipe",
        "unresolved address",
        "sockettimeoutexception",
        "unknownhostexception",
        "status code",
        "bad request",
        "internal server error",
        "behindlivewindow",
        "unrecognizedinputformat",
        "mediacodec",
        "apiexception",
        "nocredential",
        "credential",
        "gservices",
        "auth/"
    )

    fun format(throwable: Throwable?, fallback: String = "Something went wrong. Please try again."): String {
        if (throwable == null) return fallback

        // Network is tested before timeout, so a chain holding both a ConnectException and a
        // SocketTimeoutException yields the connection message.
        if (isNetworkError(throwable)) {
            return "Unable to connect. Please check your internet connection."
        }

        if (isTimeoutError(throwable)) {
            return "Connection took too long. Please check your network and try again."
        }

        // Only the top throwable's message reaches sanitizeRawString. Messages of causes serve
        // only the two classifications above.
        val message = throwable.message?.trim() ?: ""
        return sanitizeRawString(message, fallback)
    }

    fun formatPlaybackError(throwable: Throwable?, fallback: String = "Unable to play this title right now."): String {
        if (throwable == null) return fallback

        if (isNetworkError(throwable) || isTimeoutError(throwable)) {
            return "Connection lost while streaming. Please check your internet."
        }

        // Checks run in order, so a message holding both "404" and "codec" gets the server
        // message, not the audio one.
        val message = throwable.message ?: ""
        if (message.contains("BehindLiveWindow", ignoreCase = true)) {
            return "Live stream interrupted. Reconnecting..."
        }
        if (message.contains("Source error", ignoreCase = true) || message.contains("404", ignoreCase = true)) {
            return "Stream server is currently unreachable. Please try another source or quality."
        }
        if (message.contains("audio", ignoreCase = true) || message.contains("codec", ignoreCase = true)) {
            return "Audio stream encountered an issue. Switching to compatible mode..."
        }

        // Unlike format, this never shows a raw message. Anything unmatched gets this fixed text.
        return "Unable to play this video right now. Please choose another server or quality."
    }

    fun formatAuthError(throwable: Throwable?): String? {
        // A null throwable still yields text. A null return is kept for cancellation.
        if (throwable == null) return "Sign-in could not be completed. Please try again."

        val message = throwable.message ?: ""
        // Cancellation is recognised by message text, by listed codes or by a class simple name
        // containing "Cancel". Returning null lets the caller show nothing.
        if (
            message.contains("cancel", ignoreCase = true) ||
            message.contains("12501") ||
            message.contains("12502") ||
            throwable.javaClass.simpleName.contains("Cancel", ignoreCase = true)
        ) {
            return null // User cancelled; hide error
        }

        if (isNetworkError(throwable) || isTimeoutError(throwable)) {
            return "Unable to connect for sign-in. Please check your internet connection."
        }

        // These code checks come after the connection checks, so a network failure whose message
        // also holds a code still gets the connection message.
        if (message.contains("12500") || message.contains("DEVELOPER_ERROR", ignoreCase = true)) {
            return "Google Sign-In is unavailable on this device right now. Please try 'Continue as Guest'."
        }
        if (message.contains("No credential", ignoreCase = true) || message.contains("28444")) {
            return "Sign-in could not be completed. Please try again or continue as Guest."
        }

        return "Sign-in could not be completed. Please try again or continue as Guest."
    }

    fun sanitizeRawString(rawText: String?, fallback: String = "Something went wrong. Please try again."): String {
        // Null, empty and whitespace-only text all give the fallback.
        if (rawText.isNullOrBlank()) return fallback

        val lower = rawText.lowercase()

        if (
            lower.contains("unable to resolve host") ||
            lower.contains("failed to connect") ||
            lower.contains("network is unreachable") ||
            lower.contains("no address associated")
        ) {
            return "Unable to connect. Please check your internet connection."
        }

        if (lower.contains("timeout") || lower.contains("timed out")) {
            return "Connection took too long. Please check your network and try again."
        }

        // Codes match as plain substrings, so "HTTP 503" and "Error 500" both land here. The 5xx
        // and 404 checks precede the jargon list, which would otherwise swallow such text through
        // "http".
        if (lower.contains("502") || lower.contains("503") || lower.contains("504") || lower.contains("500") || lower.contains("bad gateway")) {
            return "Our servers are temporarily busy. Please try again shortly."
        }

        if (lower.contains("404") || lower.contains("not found")) {
            return "This content is currently unavailable."
        }

        if (DEVELOPER_JARGON_PATTERNS.any { lower.contains(it) }) {
            return fallback
        }

        // Text passing every check is shown as is only if it has 120 characters or fewer and lacks
        // "Exception:". A 121-character message therefore falls back.
        if (rawText.contains("Exception:") || rawText.length > 120) {
            return fallback
        }

        return rawText
    }

    /**
     * Follows cause links until null. It returns true at the first link that is an
     * UnknownHostException, ConnectException or SSLException, or whose message names an unresolved
     * host or unreachable network.
     */
    private fun isNetworkError(throwable: Throwable?): Boolean {
        var current = throwable
        while (current != null) {
            if (current is UnknownHostException || current is ConnectException || current is SSLException) {
                return true
            }
            val msg = current.message?.lowercase() ?: ""
            if (msg.contains("unable to resolve host") || msg.contains("failed to connect") || msg.contains("network is unreachable")) {
                return true
            }
            current = current.cause
        }
        return false
    }

    private fun isTimeoutError(throwable: Throwable?): Boolean {
        var current = throwable
        while (current != null) {
            // InterruptedIOException is the parent class of SocketTimeoutException, so any
            // interrupted I/O anywhere in the chain counts as a timeout.
            if (current is SocketTimeoutException || current is InterruptedIOException) {
                return true
            }
            val msg = current.message?.lowercase() ?: ""
            if (msg.contains("timeout") || msg.contains("timed out")) {
                return true
            }
            current = current.cause
        }
        return false
    }
}
