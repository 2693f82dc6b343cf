/*
 * Checks that ApiClient and LanmerenDns route to the address in the lanmeren.server system
 * property. BASE_URL is that address plus a slash, and serverOr swaps an outside URL's scheme and
 * host for it while keeping the path and query. LanmerenDns maps its known hosts, subdomains
 * included, to 127.0.0.1.
 */
package com.lanmeren.app.data.api

import java.net.InetAddress
import org.junit.Assert.assertEquals
import org.junit.Test

/** The lanmeren.server setting (the build points it at 127.0.0.1) and the DNS that loads with it. */
class ApiClientTest {

    private val server = System.getProperty("lanmeren.server")!!

    @Test
    fun everyAddressTheAppCallsByItselfPointsAtTheSetting() {
        assertEquals("$server/", ApiClient.BASE_URL)
        assertEquals(server, ApiClient.serverOr("https://mzfi.me"))
        assertEquals("$server/iptv/countries/in.m3u", ApiClient.serverOr("https://iptv-org.github.io/iptv/countries/in.m3u"))
        assertEquals("$server/dns-query?name=a.b&type=A", ApiClient.serverOr("https://1.1.1.1/dns-query?name=a.b&type=A"))
    }

    @Test
    fun lanmerenDnsResolvesItsKnownHostsAndTheirSubdomainsToTheSetting() {
        val local = listOf(InetAddress.getByName("127.0.0.1"))
        assertEquals(local.map { it.address.toList() }, LanmerenDns.lookup("h5-api.aoneroom.com").map { it.address.toList() }.distinct())
        assertEquals(local.map { it.address.toList() }, LanmerenDns.lookup("cdn.enacdn.net").map { it.address.toList() }.distinct())
        // The lookup ignores case, and the returned hostName is lowercase: "MovieBox.ph" comes
        // back as "moviebox.ph".
        assertEquals("moviebox.ph", LanmerenDns.lookup("MovieBox.ph").first().hostName)
    }
}
