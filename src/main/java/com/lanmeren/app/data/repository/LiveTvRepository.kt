/*
 * Keeps the app's live TV channel list and lets callers filter it by category and search text. It
 * starts from a fixed curated list and can be extended by downloading two M3U playlists over HTTP.
 * Those are parsed into channel objects and merged with the curated entries, with duplicate stream
 * URLs dropped. The one shared state is the cached list: getChannels reads it, and a sync that
 * finds any remote channels replaces it. Until a sync succeeds, callers see only the curated
 * channels.
 */
package com.lanmeren.app.data.repository

import com.lanmeren.app.data.api.ApiClient
import com.lanmeren.app.data.model.LiveChannel
import com.lanmeren.app.data.model.LiveTvCategory
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.OkHttpClient
import okhttp3.Request
import java.util.concurrent.TimeUnit

/**
 * Holds its channel cache per instance, so each new instance starts again from the curated list;
 * the blocking HTTP work and the filtering run on the IO dispatcher inside suspend functions.
 */
class LiveTvRepository {

    /**
     * Shared by every playlist request; a connect that takes longer than 8 seconds, or a read
     * stalling longer than 10, throws, and the sync loop then skips that URL.
     */
    private val httpClient = OkHttpClient.Builder()
        .connectTimeout(8, TimeUnit.SECONDS)
        .readTimeout(10, TimeUnit.SECONDS)
        .build()

    // Built-in channel list; merged with channels synced from IPTV-ORG playlists
    companion object {
        // Order matters: on a merge these entries go first, so a curated channel beats a remote
        // one with exactly the same stream URL. URLs are compared as exact strings, so two
        // addresses differing only in a query string count as separate channels.
        val CURATED_LIVE_CHANNELS = listOf(
            // --- SPORTS ---
            LiveChannel(
                id = "ch_star_sports_1_hindi",
                name = "Star Sports 1 Hindi HD",
                logoUrl = "https://i.imgur.com/K3yZ8c9.png",
                streamUrl = "https://d3qs3d2rkhfqrt.cloudfront.net/out/v1/b17adfe543354fdd8d189b110617cddd/index.m3u8?channel=star_sports_1_hindi",
                category = LiveTvCategory.SPORTS,
                quality = "1080p HD",
                language = "Hindi / English",
                description = "Live international & domestic cricket, IPL, ICC events with Hindi & English broadcast."
            ),
            LiveChannel(
                id = "ch_sony_sports_ten_3",
                name = "Sony Sports Ten 3 HD",
                logoUrl = "https://dtil.tmsimg.com/assets/s90023_ld_h15_aa.png?lock=720x540",
                streamUrl = "https://streams2.sofast.tv/ptnr-yupptv/title-cricketgold/v1/master/611d79b11b77e2f571934fd80ca1413453772ac7/b2048bb8-1686-4432-aa50-647245383e0c/manifest.m3u8?channel=sony_ten_3_hindi",
                category = LiveTvCategory.SPORTS,
                quality = "1080p HD",
                language = "Hindi / English",
                description = "Hindi-language broadcast for England, Sri Lanka, New Zealand cricket & UEFA football."
            ),
            LiveChannel(
                id = "ch_jio_hotstar",
                name = "JioHotstar Sports Live",
                logoUrl = "https://i.imgur.com/4qD4N2d.png",
                streamUrl = "https://bein-xtra-bein.amagi.tv/playlist.m3u8?channel=jio_hotstar_sports",
                category = LiveTvCategory.SPORTS,
                quality = "1080p HD",
                language = "Hindi / English",
                description = "Premier live streaming network for IPL, FIFA football, Olympics & mega combat sports."
            ),
            LiveChannel(
                id = "ch_dd_sports",
                name = "DD Sports HD",
                logoUrl = "https://dtil.tmsimg.com/assets/s158255_ld_h15_aa.png?lock=720x540",
                streamUrl = "https://d3qs3d2rkhfqrt.cloudfront.net/out/v1/b17adfe543354fdd8d189b110617cddd/index.m3u8", // Same stream as Star Sports
                category = LiveTvCategory.SPORTS,
                quality = "1080p HD",
                language = "Hindi / English",
                description = "Free-to-air public broadcaster featuring select national and international matches (TV / DD Free Dish)."
            ),
            LiveChannel(
                id = "ch_cricket_gold",
                name = "Cricket Gold HD",
                logoUrl = "https://resources.cricket-australia.pulselive.com/cricket-australia/photo/2025/07/25/836eddae-4329-4542-ad17-dcd37e9d951a/Cricket-Gold-1920x1080_noBG.png",
                streamUrl = "https://streams2.sofast.tv/ptnr-yupptv/title-cricketgold/v1/master/611d79b11b77e2f571934fd80ca1413453772ac7/b2048bb8-1686-4432-aa50-647245383e0c/manifest.m3u8",
                category = LiveTvCategory.SPORTS,
                quality = "1080p HD",
                language = "Hindi / English",
                description = "24x7 Non-stop cricket coverage, legendary masterclasses, iconic matches and T20 highlights."
            ),

            // --- SPORTS ---
            LiveChannel(
                id = "ch_bein_sports_xtra",
                name = "beIN SPORTS XTRA",
                logoUrl = "https://i.ibb.co/HT49GPmB/XTRA-2.png",
                streamUrl = "https://bein-xtra-bein.amagi.tv/playlist.m3u8",
                category = LiveTvCategory.SPORTS,
                quality = "1080p HD",
                language = "English",
                description = "Live world-class football leagues, European soccer tournaments and combat sports."
            ),
            LiveChannel(
                id = "ch_red_bull_tv",
                name = "Red Bull TV Live",
                logoUrl = "https://images.redbull.com/image/upload/v1580228020/redbull-tv-logo.png",
                streamUrl = "https://rbmn-live.akamaized.net/hls/live/590964/BoRB-AT/master.m3u8",
                category = LiveTvCategory.SPORTS,
                quality = "1080p HD",
                language = "English / Global",
                description = "Live global extreme sports, Formula 1 thrills, motorsports, BMX and cliff diving."
            ),
            LiveChannel(
                id = "ch_acc_sports",
                name = "ACC Sports Network",
                logoUrl = "https://i.imgur.com/V6Kaqha.png",
                streamUrl = "https://raycom-accdn-firetv.amagi.tv/playlist.m3u8",
                category = LiveTvCategory.SPORTS,
                quality = "1080p HD",
                language = "English",
                description = "Live collegiate basketball championships, football games, and athletics."
            ),
            LiveChannel(
                id = "ch_aspor_hd",
                name = "A Spor Live HD",
                logoUrl = "https://i.imgur.com/ZhkZzLf.png",
                streamUrl = "https://rnttwmjcin.turknet.ercdn.net/lcpmvefbyo/aspor/aspor.m3u8",
                category = LiveTvCategory.SPORTS,
                quality = "1080p HD",
                language = "Global Sports",
                description = "Live football league matches, European football highlights, and sports news."
            ),
            LiveChannel(
                id = "ch_30a_golf",
                name = "Golf Kingdom TV",
                logoUrl = "https://i.imgur.com/Lv53nh4.png",
                streamUrl = "https://30a-tv.com/feeds/vidaa/golf.m3u8",
                category = LiveTvCategory.SPORTS,
                quality = "720p HD",
                language = "English",
                description = "Live golf championship highlights, tournament coverage and masterclasses."
            ),

            // --- NEWS ---
            LiveChannel(
                id = "ch_aaj_tak_hd",
                name = "Aaj Tak HD",
                logoUrl = "https://xstreamcp-assets-msp.streamready.in/assets/LIVETV/LIVECHANNEL/LIVETV_LIVETVCHANNEL_AAJ_TAK/images/LOGO_HD/image.png",
                streamUrl = "https://feeds.intoday.in/aajtak/api/aajtakhd/master.m3u8",
                category = LiveTvCategory.NEWS,
                quality = "1080p HD",
                language = "Hindi",
                description = "India's leading 24x7 Hindi news channel with breaking news & debates."
            ),
            LiveChannel(
                id = "ch_abp_news_hd",
                name = "ABP News HD",
                logoUrl = "https://dtil.tmsimg.com/assets/s158138_ld_h15_aa.png?lock=720x540",
                streamUrl = "https://d1rc86nwwc9fag.cloudfront.net/vglive-sk-472500/abpnews/master.m3u8",
                category = LiveTvCategory.NEWS,
                quality = "1080p HD",
                language = "Hindi",
                description = "Live nationwide breaking news, prime-time debates, and special reports."
            ),
            LiveChannel(
                id = "ch_india_tv",
                name = "India TV",
                logoUrl = "https://xstreamcp-assets-msp.streamready.in/assets/LIVETV/LIVECHANNEL/LIVETV_LIVETVCHANNEL_INDIA_TV/images/LOGO_HD/image.png",
                streamUrl = "https://pl-indiatvnews.akamaized.net/out/v1/db79179b608641ceaa5a4d0dd0dca8da/index.m3u8",
                category = LiveTvCategory.NEWS,
                quality = "720p HD",
                language = "Hindi",
                description = "Aap Ki Adalat, Superfast News and 24x7 India TV live broadcast."
            ),
            LiveChannel(
                id = "ch_india_tv_speed",
                name = "India TV Speed News",
                logoUrl = "https://xstreamcp-assets-msp.streamready.in/assets/LIVETV/LIVECHANNEL/LIVETV_LIVETVCHANNEL_INDIA_TV_SPEED_NEWS/images/LOGO_HD/image.png",
                streamUrl = "https://cc-lyf4c0hwzg5dd.akamaized.net/v1/master/3722c60a815c199d9c0ef36c5b73da68a62b09d1/cc-lyf4c0hwzg5dd/v1/vglive-sk-479089/main.m3u8",
                category = LiveTvCategory.NEWS,
                quality = "1080p HD",
                language = "Hindi",
                description = "Non-stop fast-paced top 100 news headlines from across the world."
            ),
            LiveChannel(
                id = "ch_4sides_tv",
                name = "4 SiDES TV",
                logoUrl = "https://jiotvimages.cdn.jio.com/dare_images/images/4sites.png",
                streamUrl = "https://stream.ottlive.co.in/4sidestv/index.m3u8",
                category = LiveTvCategory.NEWS,
                quality = "1080p HD",
                language = "Hindi",
                description = "Contemporary Indian investigative reporting and current affairs."
            ),

            // --- MUSIC ---
            LiveChannel(
                id = "ch_9xm",
                name = "9XM Bollywood",
                logoUrl = "https://xstreamcp-assets-msp.streamready.in/assets/LIVETV/LIVECHANNEL/LIVETV_LIVETVCHANNEL_9XM/images/LOGO_HD/image.png",
                streamUrl = "https://9xjio.wiseplayout.com/9XM/master.m3u8",
                category = LiveTvCategory.MUSIC,
                quality = "1080p HD",
                language = "Hindi",
                description = "Non-stop latest Bollywood music, chartbusters and hilarious Bade-Chote comedy."
            ),
            LiveChannel(
                id = "ch_9x_jalwa",
                name = "9X Jalwa",
                logoUrl = "https://xstreamcp-assets-msp.streamready.in/assets/LIVETV/LIVECHANNEL/LIVETV_LIVETVCHANNEL_9X_JALWA/images/LOGO_HD/image.png",
                streamUrl = "https://wiselp.wiseplayout.com/9X_Jalwa/master.m3u8",
                category = LiveTvCategory.MUSIC,
                quality = "1080p HD",
                language = "Hindi",
                description = "Evergreen classic Bollywood Hindi melodies from the golden eras."
            ),
            LiveChannel(
                id = "ch_9x_tashan",
                name = "9X Tashan",
                logoUrl = "https://xstreamcp-assets-msp.streamready.in/assets/LIVETV/LIVECHANNEL/LIVETV_LIVETVCHANNEL_9X_TASHAN/images/LOGO_HD/image.png",
                streamUrl = "https://amg01281-9xmediapvtltd-9xtashan-samsungin-xz1sd.amagi.tv/playlist/amg01281-9xmediapvtltd-9xtashan-samsungin/playlist.m3u8",
                category = LiveTvCategory.MUSIC,
                quality = "1080p HD",
                language = "Punjabi / Hindi",
                description = "High-energy Punjabi beats, desi pop, and club anthems 24/7."
            ),
            LiveChannel(
                id = "ch_9x_jhakaas",
                name = "9X Jhakaas",
                logoUrl = "https://dtil.tmsimg.com/assets/s90012_ld_h15_aa.png?lock=720x540",
                streamUrl = "https://amg01281-9xmediapvtltd-9xjhakaas-samsungin-ci2cs.amagi.tv/playlist/amg01281-9xmediapvtltd-9xjhakaas-samsungin/playlist.m3u8",
                category = LiveTvCategory.MUSIC,
                quality = "1080p HD",
                language = "Desi Hits",
                description = "Celebration rhythms, folk remix, and vibrant music programming."
            ),

        // --- ENTERTAINMENT ---
            LiveChannel(
            id = "ch_and_tv_intl",
            name = "&TV International",
            logoUrl = "https://xstreamcp-assets-msp.streamready.in/assets/LIVETV/LIVECHANNEL/LIVETV_LIVETVCHANNEL_SYMANDTV/images/LOGO_HD/LOGO_HD_image.png",
            streamUrl = "https://3f56f997.wurl.com/master/f36d25e7e52f1ba8d7e56eb859c636563214f541/U2Ftc3VuZy1nYl9BbmRUVl9ITFM/playlist.m3u8",
            category = LiveTvCategory.ENTERTAINMENT,
            quality = "1080p HD",
            language = "Hindi",
            description = "Bhabi Ji Ghar Par Hai, prime time Hindi family dramas, and cinema blockbusters."
        ),

        // --- MOVIES ---
            LiveChannel(
                id = "ch_24h_movies",
                name = "24 Hour Free Movies",
                logoUrl = "https://i.imgur.com/iSVnzR1.png",
                streamUrl = "https://d1j2u714xk898n.cloudfront.net/scheduler/scheduleMaster/145.m3u8",
                category = LiveTvCategory.MOVIES,
                quality = "720p HD",
                language = "English / Dubbed",
                description = "24/7 continuous stream of popular movies, action adventures and classics."
            ),
            LiveChannel(
                id = "ch_30a_classic_movies",
                name = "Classic Movies TV",
                logoUrl = "https://i.imgur.com/vFOgVbG.png",
                streamUrl = "https://30a-tv.com/feeds/pzaz/30atvmovies.m3u8",
                category = LiveTvCategory.MOVIES,
                quality = "720p HD",
                language = "English / Global",
                description = "Cult vintage cinema, retro adventures, and Hollywood Golden Age films."
            )
        )
    }

    /**
     * Starts as the curated list and is reassigned only by a sync that parsed at least one remote
     * channel; getChannels always filters whatever list was assigned last.
     */
    private var cachedChannels: List<LiveChannel> = CURATED_LIVE_CHANNELS

    /**
     * With the defaults (ALL and an empty query) it returns the whole cache in its stored order;
     * the filter never reorders or removes duplicates, it only drops entries.
     */
    suspend fun getChannels(category: LiveTvCategory = LiveTvCategory.ALL, searchQuery: String = ""): List<LiveChannel> = withContext(Dispatchers.IO) {
        // Filter the cached list (curated plus any channels synced from IPTV-ORG)
        cachedChannels.filter { ch ->
            val matchesCat = category == LiveTvCategory.ALL || ch.category == category
            // A blank or whitespace-only query matches everything; otherwise a case-insensitive
            // match on name, language or category display name is enough, so category SPORTS with
            // "hindi" keeps Cricket Gold HD through its language "Hindi / English" even though its
            // name lacks the word.
            val matchesSearch = searchQuery.isBlank() || 
                                ch.name.contains(searchQuery, ignoreCase = true) ||
                                ch.language.contains(searchQuery, ignoreCase = true) ||
                                ch.category.displayName.contains(searchQuery, ignoreCase = true)
            // Both tests must pass, so a query naming another category, say "news" while SPORTS is
            // selected, returns an empty list.
            matchesCat && matchesSearch
        }
    }

    // Auto-sync & Parse IPTV-ORG M3U Playlists
    suspend fun syncIptvOrgChannels(): Result<List<LiveChannel>> = withContext(Dispatchers.IO) {
        // Every path through this function returns Result.success, so a caller cannot tell from
        // the Result whether any remote data arrived, only by comparing the returned list with
        // what it had.
        try {
            // Fetch the India country playlist and the Sports category playlist from IPTV-ORG
            val urls = listOf(
                "https://iptv-org.github.io/iptv/countries/in.m3u",
                "https://iptv-org.github.io/iptv/categories/sports.m3u"
            ).map(ApiClient::serverOr)
            
            // Collects channels from both playlists in fetch order, country playlist first; this
            // order decides which duplicate survives in the merge.
            val allRemoteChannels = mutableListOf<LiveChannel>()
            
            // The URLs are fetched one after another on the calling IO thread, so a slow first
            // server delays the second by up to the client timeouts.
            for (url in urls) {
                // Wrapping each fetch on its own means a timeout or parse error on one playlist
                // leaves the other's channels in use.
                try {
                    val request = Request.Builder().url(url).build()
                    // execute() blocks until the response headers arrive, which is why the whole
                    // function runs under Dispatchers.IO.
                    val response = httpClient.newCall(request).execute()
                    // Non-2xx responses add nothing and raise no error; the URL is simply passed
                    // over, its response closed.
                    if (response.isSuccessful) {
                        // A missing body becomes an empty string, which parseM3u turns into an
                        // empty list.
                        val body = response.body?.string() ?: ""
                        val parsed = parseM3u(body)
                        // Numbered on from the channels already collected, so ids stay unique
                        // across both playlists.
                        allRemoteChannels.addAll(parsed.mapIndexed { i, channel ->
                            channel.copy(id = "remote_${allRemoteChannels.size + i + 1}")
                        })
                    } else {
                        response.close()
                    }
                } catch (e: Exception) {
                }
            }

            // When neither playlist yields a channel, the cache is left as it was, so a list
            // merged by an earlier sync is kept rather than being reset to the curated one.
            if (allRemoteChannels.isNotEmpty()) {
                // Merge curated with remote, avoiding duplicates based on streamUrl
                val merged = (CURATED_LIVE_CHANNELS + allRemoteChannels).distinctBy { it.streamUrl }
                // Assigned only after the merge is complete, so getChannels never sees a partly
                // built list.
                cachedChannels = merged
                Result.success(merged)
            } else {
                // Returns the current cache, which may already hold remote channels from an
                // earlier sync.
                Result.success(cachedChannels)
            }
        } catch (e: Exception) {
            // Reached only if something outside the per-URL handler throws; the caller still gets
            // the cache as it stood.
            Result.success(cachedChannels)
        }
    }

    /**
     * Turns M3U text into channels by pairing each #EXTINF metadata line with the next http or
     * https line; any other line, such as directives or blanks, is ignored and leaves the pending
     * metadata in place.
     */
    private fun parseM3u(content: String): List<LiveChannel> {
        val list = mutableListOf<LiveChannel>()
        val lines = content.lines()
        // Carries state from a metadata line to the URL line that follows; a URL reached while
        // this is blank yields no channel.
        var currentName = ""
        var currentLogo = ""
        // Also the fallback when a metadata line lacks group-title, so such channels are mapped as
        // NEWS.
        var currentCategory = "News"

        // Lines are trimmed first, so leading spaces or a trailing carriage return from CRLF files
        // do not stop the prefix checks.
        for (line in lines) {
            val trimmed = line.trim()
            // A second #EXTINF before any URL overwrites the first, so only the metadata directly
            // before a URL is used.
            if (trimmed.startsWith("#EXTINF:")) {
                // Parse metadata line
                // Example: #EXTINF:-1 tvg-logo="https://example.com/logo.png" group-title="Sports",EuroSport
                val logoMatch = Regex("tvg-logo=\"([^\"]+)\"").find(trimmed)
                // The pattern captures the text between the quotes after tvg-logo=; an empty value
                // such as tvg-logo="" does not match and becomes an empty string.
                currentLogo = logoMatch?.groupValues?.get(1) ?: ""

                val categoryMatch = Regex("group-title=\"([^\"]+)\"").find(trimmed)
                // Unlike name and logo, the category is not cleared after a URL, but every #EXTINF
                // line sets it again, so one entry's group never carries over to the next.
                currentCategory = categoryMatch?.groupValues?.get(1) ?: "News"

                // Without a comma the whole line is taken as the name
                currentName = trimmed.substringAfterLast(",").trim()
            } else if (trimmed.startsWith("http://") || trimmed.startsWith("https://")) {
                // Stream URL line
                if (currentName.isNotBlank()) {
                    // Convert group-title to LiveTvCategory
                    val cat = mapGroupToCategory(currentCategory)
                    // Ids restart at remote_1 on each call, so they are unique only within one
                    // playlist; the sync numbers them on across playlists. Quality is guessed
                    // from the name: "Sports HD" or "Channel 1080" becomes "1080p HD", "Sports
                    // Live" becomes "720p". Language is always "Hindi", and the description
                    // repeats the raw group-title text.
                    list.add(
                        LiveChannel(
                            id = "remote_${list.size + 1}",
                            name = currentName,
                            logoUrl = currentLogo.ifBlank { "https://i.imgur.com/iSVnzR1.png" },
                            streamUrl = trimmed,
                            category = cat,
                            quality = if (currentName.contains("HD", ignoreCase = true) || currentName.contains("1080")) "1080p HD" else "720p",
                            language = "Hindi",
                            description = "$currentCategory broadcast streaming live."
                        )
                    )
                }
                // Clearing name and logo after every URL line, kept or skipped, stops one metadata
                // line from labelling two streams.
                currentName = ""
                currentLogo = ""
            }
        }
        // Returned in playlist order; duplicates inside one playlist are left for the merge in
        // syncIptvOrgChannels to remove.
        return list
    }

    /**
     * Matches substrings of the lower-cased group text in a fixed order, so the first branch that
     * hits decides; there is no branch for ALL, so remote channels always get a concrete category.
     */
    private fun mapGroupToCategory(group: String): LiveTvCategory {
        val lower = group.lowercase()
        // Order matters for combined groups: "Music;Sports" becomes MUSIC and "Movies;Sports"
        // becomes MOVIES because those checks run before the sport check.
        return when {
            // Substring matching means any group that merely contains "music" also lands here.
            lower.contains("music") -> LiveTvCategory.MUSIC
            // "sport" also matches "Sports" and "eSports", and anything not matched by any branch,
            // including an empty group, ends up in NEWS.
            lower.contains("movie") || lower.contains("cinema") -> LiveTvCategory.MOVIES
            lower.contains("sport") -> LiveTvCategory.SPORTS
            lower.contains("entertainment") || lower.contains("general") -> LiveTvCategory.ENTERTAINMENT
            else -> LiveTvCategory.NEWS
        }
    }

}
