package com.lanmeren.app.util

import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.widget.Toast

object TelegramLauncher {

    /**
     * This is kept with its leading @, which openTelegram strips before building either URL.
     */
    const val CHANNEL_USERNAME = "@example_channel"
    const val TG_RESOLVE_DEEP_LINK = CHANNEL_USERNAME

    const val TG_WEB_LINK = CHANNEL_USERNAME

    /**
     * Opens the Telegram app directly via deep link (tg://resolve?domain=...).
     * If the Telegram app is not installed, falls back to the https://t.me/ web link.
     */
    fun openTelegram(context: Context, target: String? = null) {
        // Extract channel username from the target if it's a Telegram URL
        val channelName = when {
            target == null || target.isBlank() -> getChannelUsername().removePrefix("@")
            target.startsWith("http://") || target.startsWith("https://") -> {
                // Parse out the channel name from URL (e.g. "https://t.me/MyChannel" or "https://t.me/+abc123")
                target.trimEnd('/').substringAfterLast("/").removePrefix("@")
            }
            else -> target.removePrefix("@")
        }

        // 1. Resolve deep link: opens Telegram app directly to the channel
        val deepLinkIntent = Intent(
            Intent.ACTION_VIEW,
            Uri.parse("tg://resolve?domain=$channelName")
        ).apply {
            // NEW_TASK lets the launch work from a non-Activity Context, such as the application
            // context.
            addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        }

        // 2. Web fallback: the given URL if one was provided, otherwise `https://t.me/channel`
        val webUrl = if (target != null && target.startsWith("http")) {
            // A target starting with "http" is opened unchanged on the web path, so the parsed
            // name is used only in the deep link.
            target
        } else {
            "https://t.me/$channelName"
        }
        val webFallbackIntent = Intent(
            Intent.ACTION_VIEW,
            Uri.parse(webUrl)
        ).apply {
            addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        }

        // ActivityNotFoundException is caught before the general branch. Both branches try the web
        // intent, but only this first one shows a toast if that also fails.
        try {
            // Try to open Telegram deep link first
            context.startActivity(deepLinkIntent)
        } catch (e: ActivityNotFoundException) {
            // Telegram app not installed — try fallback intent
            try {
                context.startActivity(webFallbackIntent)
            } catch (e2: Exception) {
                Toast.makeText(context, "Cannot open Telegram link (@${channelName})", Toast.LENGTH_SHORT).show()
            }
        } catch (e: Exception) {
            // General fallback – try fallback intent
            try {
                context.startActivity(webFallbackIntent)
            } catch (_: Exception) {
                // Cannot handle deep link – do nothing
            }
        }
    }

    /**
     * Returns the Telegram channel username, including the leading @.
     */
    fun getChannelUsername(): String = CHANNEL_USERNAME

    /**
     * Returns the Telegram web link constant.
     */
    fun getTelegramUrl(): String = TG_WEB_LINK
}
