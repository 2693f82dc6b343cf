package com.lanmeren.app.data.api

import android.util.Log
import java.net.InetAddress
import java.net.UnknownHostException
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.TimeUnit
import okhttp3.Dns
import okhttp3.OkHttpClient
import okhttp3.Request
import org.json.JSONObject

/**
 * DNS resolver for LanmeRen.
 *
 * Serves fixed addresses for known hosts and their subdomains, caches runtime
 * results, and otherwise resolves via DNS-over-HTTPS (Cloudflare 1.1.1.1, then
 * Google 8.8.8.8), with system DNS as the last resort.
 */
object LanmerenDns : Dns {

    private const val TAG = "LanmerenDns"

    /** Logs a warning, falling back to stdout when android.util.Log is unavailable. */
    private fun safeLog(msg: String) {
        try {
            Log.w(TAG, msg)
        } catch (t: Throwable) {
            println("[$TAG] $msg")
        }
    }

    /**
     * The address of the server that lanmeren.server names; the static entries resolve to it.
     * Unset, there are no static entries and lookups go on to DoH and system DNS.
     */
    private val serverAddress: ByteArray? =
        ApiClient.server?.let { InetAddress.getByName(java.net.URI(it).host).address }

    /**
     * Static map: hostname → known IPs.
     * Checked before any other resolution.
     */
    private val staticMap: Map<String, List<InetAddress>> = if (serverAddress == null) emptyMap() else mapOf(
        "h5-api.aoneroom.com" to listOf(
            InetAddress.getByAddress("h5-api.aoneroom.com", serverAddress),
            InetAddress.getByAddress("h5-api.aoneroom.com", serverAddress),
            InetAddress.getByAddress("h5-api.aoneroom.com", serverAddress)
        ),
        "" to listOf(
            InetAddress.getByAddress("", serverAddress),
            InetAddress.getByAddress("", serverAddress),
            InetAddress.getByAddress("", serverAddress),
            InetAddress.getByAddress("", serverAddress),
            InetAddress.getByAddress("", serverAddress),
            InetAddress.getByAddress("", serverAddress)
        ),
        "" to listOf(
            InetAddress.getByAddress("", serverAddress),
            InetAddress.getByAddress("", serverAddress),
            InetAddress.getByAddress("", serverAddress),
            InetAddress.getByAddress("", serverAddress),
            InetAddress.getByAddress("", serverAddress),
            InetAddress.getByAddress("", serverAddress),
            InetAddress.getByAddress("", serverAddress)
        ),
        "" to listOf(
            InetAddress.getByAddress("", serverAddress),
            InetAddress.getByAddress("", serverAddress)
        ),
        "u855cysm.v.enacdn.net" to listOf(
            InetAddress.getByAddress("u855cysm.v.enacdn.net", serverAddress),
            InetAddress.getByAddress("u855cysm.v.enacdn.net", serverAddress)
        ),
        "moviebox.ph" to listOf(
            InetAddress.getByAddress("moviebox.ph", serverAddress),
            InetAddress.getByAddress("moviebox.ph", serverAddress)
        ),
        "" to listOf(
            InetAddress.getByAddress("", serverAddress),
            InetAddress.getByAddress("", serverAddress),
            InetAddress.getByAddress("", serverAddress),
            InetAddress.getByAddress("", serverAddress)
        ),
        "netfilm.world" to listOf(
            InetAddress.getByAddress("netfilm.world", serverAddress),
            InetAddress.getByAddress("netfilm.world", serverAddress),
            InetAddress.getByAddress("netfilm.world", serverAddress),
            InetAddress.getByAddress("netfilm.world", serverAddress)
        ),
        "admin-panel.example" to listOf(
            InetAddress.getByAddress("admin-panel.example", serverAddress)
        ),
        "api-backend.example" to listOf(
            InetAddress.getByAddress("api-backend.example", serverAddress)
        )
    )

    /**
     * Cache of hosts resolved at runtime.
     */
    private val dynamicCache = ConcurrentHashMap<String, List<InetAddress>>()

    // Lightweight client for DoH requests — uses system DNS to bootstrap.
    private val dohClient: OkHttpClient by lazy {
        OkHttpClient.Builder()
            .dns(Dns.SYSTEM)
            .connectTimeout(2, TimeUnit.SECONDS)
            .readTimeout(2, TimeUnit.SECONDS)
            .build()
    }

    /**
     * Main DNS lookup — called by OkHttp for every new connection.
     *
     * Strategy:
     * 1. Check static map (known hosts → known IPs)
     * 2. Check dynamic cache (previously resolved hosts)
     * 3. Map subdomains of known domains to static entries
     * 4. Try DoH on-the-fly
     * 5. Fall back to system DNS
     * 6. Throw UnknownHostException if everything fails
     */
    override fun lookup(hostname: String): List<InetAddress> {
        val key = hostname.lowercase()
        
        // 1. Static map
        staticMap[key]?.let { return it }

        // 2. Dynamic cache
        dynamicCache[key]?.let { return it }

        // 3. Check if this is a subdomain of a known host
        if (key.endsWith(".hakunaymatata.com")) {
            staticMap[""]?.let {
                dynamicCache[key] = it
                return it
            }
        }
        if (key.endsWith(".aoneroom.com")) {
            staticMap[""]?.let {
                dynamicCache[key] = it
                return it
            }
        }
        if (key.endsWith(".enacdn.net")) {
            staticMap[""]?.let {
                dynamicCache[key] = it
                return it
            }
        }

        // 4. Try DoH (Cloudflare → Google) for any other host
        resolveViaDoH(hostname).takeIf { it.isNotEmpty() }?.let { results ->
            dynamicCache[key] = results
            return results
        }

        // 5. Fall back to system DNS
        try {
            val systemResults = Dns.SYSTEM.lookup(hostname)
            if (systemResults.isNotEmpty()) {
                dynamicCache[key] = systemResults
                return systemResults
            }
        } catch (e: Exception) {
            safeLog("System DNS lookup failed for $hostname: ${e.message}")
        }

        // 6. Everything failed — throw so OkHttp can report the error
        throw UnknownHostException("Unable to resolve host: $hostname")
    }

    /**
     * Resolve a hostname via DNS-over-HTTPS.
     * Tries Cloudflare first (1.1.1.1), falls back to Google (8.8.8.8).
     */
    private fun resolveViaDoH(hostname: String): List<InetAddress> {
        // Try Cloudflare DoH
        try {
            val cfRequest = Request.Builder()
                .url(ApiClient.serverOr("https://1.1.1.1/dns-query?name=$hostname&type=A"))
                .header("Accept", "application/dns-json")
                .build()

            dohClient.newCall(cfRequest).execute().use { response ->
                if (response.isSuccessful) {
                    val body = response.body?.string()
                    val ips = parseDnsJson(hostname, body)
                    if (ips.isNotEmpty()) return ips
                }
            }
        } catch (e: Exception) {
            safeLog("Cloudflare DoH failed for $hostname: ${e.message}")
        }

        // Try Google DoH as backup
        try {
            val googleRequest = Request.Builder()
                .url(ApiClient.serverOr("https://8.8.8.8/resolve?name=$hostname&type=A"))
                .header("Accept", "application/json")
                .build()

            dohClient.newCall(googleRequest).execute().use { response ->
                if (response.isSuccessful) {
                    val body = response.body?.string()
                    val ips = parseDnsJson(hostname, body)
                    if (ips.isNotEmpty()) return ips
                }
            }
        } catch (e: Exception) {
            safeLog("Google DoH failed for $hostname: ${e.message}")
        }

        return emptyList()
    }

    /**
     * Parse a DNS-JSON response from DoH.
     * Returns list of InetAddress from A records.
     */
    private fun parseDnsJson(hostname: String, jsonStr: String?): List<InetAddress> {
        if (jsonStr.isNullOrBlank()) return emptyList()

        val results = mutableListOf<InetAddress>()
        try {
            val json = JSONObject(jsonStr)
            val answers = json.optJSONArray("Answer") ?: return emptyList()

            for (i in 0 until answers.length()) {
                val answer = answers.getJSONObject(i)
                val type = answer.optInt("type", 0)

                // Only A records (type 1)
                if (type == 1) {
                    val ip = answer.optString("data", "").trim()
                    if (ip.isNotBlank()) {
                        try {
                            results.add(InetAddress.getByName(ip))
                        } catch (_: Exception) {
                            // Invalid IP — skip
                        }
                    }
                }
            }
        } catch (_: Exception) {
            // Malformed JSON — ignore
        }
        return results
    }
}
