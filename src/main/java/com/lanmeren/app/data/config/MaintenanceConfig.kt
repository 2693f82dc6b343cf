package com.lanmeren.app.data.config

import com.google.gson.annotations.SerializedName

/**
 * App-wide maintenance mode configuration.
 */
data class MaintenanceConfig(
    @SerializedName("enabled")
    val enabled: Boolean = false,

    @SerializedName("title")
    val title: String? = "Under Scheduled Maintenance",

    @SerializedName("message")
    val message: String? =
        "We are currently upgrading our streaming servers to bring you a faster and smoother experience. We'll be back shortly!",

    @SerializedName("can_retry")
    val canRetry: Boolean = true
)
