package com.lanmeren.app.data.config

import com.google.gson.annotations.SerializedName

/**
 * App-wide update configuration.
 */
data class UpdateConfig(
    @SerializedName("latest_version_code")
    val latestVersionCode: Int = 3,

    @SerializedName("latest_version_name")
    val latestVersionName: String? = "1.0.3-r3",

    @SerializedName("min_version_code")
    val minVersionCode: Int = 1,

    @SerializedName("force_update")
    val forceUpdate: Boolean = false,

    @SerializedName("title")
    val title: String? = "New Update Available",

    @SerializedName("release_notes")
    val releaseNotes: String? = null,

    @SerializedName("download_url")
    val downloadUrl: String? = null,

    @SerializedName("file_size")
    val fileSize: String? = null
)
