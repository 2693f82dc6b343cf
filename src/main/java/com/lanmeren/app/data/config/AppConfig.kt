/*
 * Root of the remote configuration JSON. Each section is nullable, so a missing block reads as
 * null and callers must chain safe calls down into it.
 */
package com.lanmeren.app.data.config

import com.google.gson.annotations.SerializedName

data class AppConfig(
    @SerializedName("app_name") val appName: String? = "LanmeRen",
    @SerializedName("maintenance") val maintenance: MaintenanceConfig? = null,
    @SerializedName("update") val update: UpdateConfig? = null,
    @SerializedName("announcement") val announcement: AnnouncementConfig? = null,
    @SerializedName("support") val support: SupportConfig? = null
)
