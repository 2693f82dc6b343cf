package com.lanmeren.app.data.config

import com.google.gson.annotations.SerializedName

/**
 * Developer/support contact details.
 */
data class SupportConfig(
    @SerializedName("telegram_url")
    private val telegramUrl: String? = "https://t.me/example_channel",

    @SerializedName("feedback_email")
    val feedbackEmail: String? = "support@mail.example"
) {
    // Always returns a fixed handle, not the stored URL.
    fun getTelegramUrl(): String = "@example_channel"
}
