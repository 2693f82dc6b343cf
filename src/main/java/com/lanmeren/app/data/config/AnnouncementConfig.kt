/*
 * Announcement section of the remote config, read by Gson. Since every field has a default, absent
 * keys keep these defaults, but an explicit JSON null replaces them.
 */
package com.lanmeren.app.data.config

import com.google.gson.annotations.SerializedName

data class AnnouncementConfig(
    @SerializedName("enabled") val enabled: Boolean = false,
    @SerializedName("id") val id: String? = "notice_001",
    @SerializedName("title") val title: String? = "LanmeRen Notice",
    @SerializedName("message") val message: String? = null,
    @SerializedName("action_text") val actionText: String? = "Learn More",
    @SerializedName("action_url") val actionUrl: String? = null
)
