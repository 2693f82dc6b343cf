/*
 * Builds the two Retrofit services the repositories call, over one OkHttp client that resolves
 * hosts through LanmerenDns and reads JSON with Gson: the app's own API at BASE_URL and the
 * upstream catalogue and player API. The Java system property lanmeren.server (for example
 * http://127.0.0.1:8099) points every address the app calls by itself at that server instead;
 * unset, the written addresses stay.
 */
package com.lanmeren.app.data.api

import java.util.concurrent.TimeUnit
import okhttp3.OkHttpClient
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

object ApiClient {

    /** The server named by lanmeren.server, or null when the property is unset or blank. */
    val server: String? = System.getProperty("lanmeren.server")?.trim()?.trimEnd('/')?.ifBlank { null }

    /**
     * The given address, or, when lanmeren.server is set, the same path and query on that server:
     * "https://mzfi.me" becomes "http://127.0.0.1:8099" and "https://host/a/b.m3u" becomes
     * "http://127.0.0.1:8099/a/b.m3u".
     */
    fun serverOr(address: String): String {
        val base = server ?: return address
        val afterScheme = address.substringAfter("://")
        val pathStart = afterScheme.indexOfFirst { it == '/' || it == '?' }
        return if (pathStart < 0) base else base + afterScheme.substring(pathStart)
    }

    val BASE_URL: String = serverOr("https://api-backend.example/")
    private val NATIVE_BASE_URL: String = serverOr("https://h5-api.aoneroom.com/")

    private val httpClient: OkHttpClient by lazy {
        OkHttpClient.Builder()
            .dns(LanmerenDns)
            .connectTimeout(20, TimeUnit.SECONDS)
            .readTimeout(30, TimeUnit.SECONDS)
            .build()
    }

    private fun retrofit(baseUrl: String): Retrofit = Retrofit.Builder()
        .baseUrl(baseUrl)
        .client(httpClient)
        .addConverterFactory(GsonConverterFactory.create())
        .build()

    val apiService: LanmerenApiService by lazy { retrofit(BASE_URL).create(LanmerenApiService::class.java) }

    val nativeService: MovieboxNativeService by lazy {
        retrofit(NATIVE_BASE_URL).create(MovieboxNativeService::class.java)
    }
}
