/*
 * Stand-in for the app's servers: the catalogue behind the stand-in server. It reads catalog.json
 * (titles, operating lists, live channels, app config) from the classpath and computes every answer
 * from it and the request: search matches the keyword's words, detail and play look the title up,
 * lists page, and each address is built on the host the request came to.
 */
package stubs.server

import com.google.gson.Gson
import com.google.gson.JsonArray
import com.google.gson.JsonElement
import com.google.gson.JsonObject

internal val gson = Gson()

/** A JSON object of the given pairs; null values are left out. */
internal fun obj(vararg pairs: Pair<String, Any?>) = JsonObject().apply {
    pairs.forEach { (key, value) -> if (value != null) add(key, value as? JsonElement ?: gson.toJsonTree(value)) }
}

/** One title of the data file; type 1 is a movie, 2 a series, 7 short TV. */
internal class Entry(
    val id: String,
    val path: String,
    val title: String,
    val type: Int,
    val genre: String,
    val date: String,
    val rating: String,
    val country: String,
    val desc: String,
    val tags: String?,
    val cast: List<String>?,
    val seasons: List<List<String>>?,
    val eps: Int,
    val apiOnly: Boolean
) {
    /** Episode titles by season; a short drama has one season of "Episode N". */
    val episodes: List<List<String>> get() = seasons ?: if (eps > 0) listOf((1..eps).map { "Episode $it" }) else emptyList()

    /** Movies play at se 0, ep 0; series and short TV at a season and episode they have. */
    fun hasEpisode(se: Int, ep: Int) = if (type == 1) se == 0 && ep == 0 else ep in 1..(episodes.getOrNull(se - 1)?.size ?: 0)

    val corner: String? get() = when {
        type == 7 -> "${episodes.sumOf { it.size }} EPs"
        "hindi" in "$title $tags".lowercase() -> "Hindi"
        else -> null
    }

    /** True when every word of the keyword is in the title, tags or genre, ignoring case. */
    fun matches(keyword: String): Boolean {
        val text = "$title ${tags.orEmpty()} $genre".lowercase()
        val words = keyword.lowercase().split(' ', '\t').filter { it.isNotBlank() }
        return words.isNotEmpty() && words.all { it in text }
    }

    val resolutions get() = if (type == 7) listOf(360, 720) else listOf(360, 720, 1080)
}

internal class Channel(val id: String, val name: String, val group: String, val playlists: List<String>)

internal class Data(val config: JsonObject, val titles: List<Entry>, val lists: JsonObject, val channels: List<Channel>)

internal class Catalog(val data: Data, private val mediaSize: Int) {

    fun find(key: String?): Entry? = data.titles.firstOrNull { it.path == key } ?: data.titles.firstOrNull { it.id == key }

    private fun poster(e: Entry, host: String) = "http://$host/posters/${e.id}.png"

    private fun mediaUrl(e: Entry, se: Int, ep: Int, res: Int, host: String) = "http://$host/media/${e.id}/$se/$ep/$res.mp4"

    /** The upstream shape of a title, as search results, list rows and detail subjects carry it. */
    fun subject(e: Entry, host: String) = obj(
        "subjectId" to e.id, "title" to e.title, "description" to e.desc, "releaseDate" to e.date,
        "genre" to e.genre, "cover" to obj("url" to poster(e, host), "width" to 400, "height" to 600),
        "corner" to e.corner, "imdbRatingValue" to e.rating, "countryName" to e.country,
        "hasResource" to true, "detailPath" to e.path, "subjectType" to e.type
    )

    /** The app API's shape of a title (MovieItem). */
    fun movieItem(e: Entry, host: String) = obj(
        "subject_id" to e.id, "title" to e.title, "poster_url" to poster(e, host), "slug" to e.path,
        "rating" to e.rating, "genre" to e.genre, "year" to e.date.take(4), "release_date" to e.date,
        "description" to e.desc, "subject_type" to e.type, "badge" to e.corner
    )

    private fun seasons(e: Entry) = e.episodes.mapIndexed { i, titles ->
        obj("se" to i + 1, "season_number" to i + 1, "maxEp" to titles.size, "episodes" to titles.mapIndexed { j, t ->
            obj("ep" to j + 1, "episode_number" to j + 1, "title" to t)
        })
    }

    private fun stars(e: Entry, host: String) = e.cast.orEmpty().mapIndexed { i, person ->
        obj("name" to person.substringBefore(':'), "character" to person.substringAfter(':', ""), "role" to "Actor",
            "avatarUrl" to "http://$host/posters/cast/${e.id}-$i.png")
    }

    /** A DetailEnvelope: subject, stars and seasons, or code 404 without data. */
    fun detailEnvelope(key: String?, host: String): JsonObject {
        val e = find(key) ?: return obj("code" to 404, "message" to "subject not found")
        return obj("code" to 0, "message" to "ok", "data" to obj(
            "subject" to subject(e, host), "stars" to stars(e, host), "resource" to obj("seasons" to seasons(e))
        ))
    }

    /** The app API's flat DetailResponse. */
    fun detail(e: Entry, host: String) = subject(e, host).apply {
        add("seasons", gson.toJsonTree(seasons(e)))
        add("cast", gson.toJsonTree(stars(e, host)))
    }

    fun search(keyword: String, page: Int, perPage: Int, host: String): JsonObject {
        val all = data.titles.filter { it.matches(keyword) }
        val from = ((page - 1) * perPage).coerceIn(0, all.size)
        val to = (from + perPage.coerceAtLeast(0)).coerceAtMost(all.size)
        return obj("code" to 0, "message" to "ok", "data" to obj(
            "items" to all.subList(from, to).map { subject(it, host) },
            "pager" to obj("page" to page, "perPage" to perPage, "totalCount" to all.size, "hasMore" to (to < all.size))
        ))
    }

    fun searchItems(keyword: String, host: String) =
        obj("items" to data.titles.filter { it.matches(keyword) }.map { movieItem(it, host) })

    /** The upstream play answer: two or three MP4 qualities when the episode exists. */
    fun play(e: Entry?, se: Int, ep: Int, host: String): JsonObject {
        val streams = if (e == null || e.apiOnly || !e.hasEpisode(se, ep)) emptyList() else e.resolutions.map { res ->
            obj("format" to "MP4", "id" to "${e.id}-$se-$ep-$res", "url" to mediaUrl(e, se, ep, res, host),
                "resolutions" to "$res", "size" to "$mediaSize", "duration" to 1, "codecName" to "h264")
        }
        return obj("code" to 0, "message" to "ok", "data" to obj(
            "hasResource" to streams.isNotEmpty(), "streams" to streams, "hls" to JsonArray(),
            "freeNum" to (e?.episodes?.sumOf { it.size } ?: 0), "limited" to false
        ))
    }

    /** The app API's StreamResponse; it also serves the titles the upstream play has not. */
    fun stream(e: Entry?, se: Int, ep: Int, host: String): JsonObject {
        val sources = if (e == null || !e.hasEpisode(se, ep)) emptyList() else e.resolutions.map { res ->
            obj("url" to mediaUrl(e, se, ep, res, host), "referer" to "http://$host/", "quality" to "${res}p",
                "resolution" to res, "format" to "MP4", "size" to "$mediaSize")
        }
        return obj("has_resource" to sources.isNotEmpty(), "sources" to sources, "hls" to JsonArray(),
            "free_episodes" to e?.episodes?.sumOf { it.size },
            "note" to if (sources.isEmpty()) "No stream found for S${se}E$ep." else null)
    }

    private fun entries(paths: JsonElement?) = (paths as? JsonArray)?.mapNotNull { find(it.asString) }.orEmpty()

    private fun rows(list: String): List<Pair<String, List<Entry>>> =
        data.lists.getAsJsonObject(list)?.getAsJsonObject("rows")?.entrySet()?.map { (title, paths) -> title to entries(paths) }.orEmpty()

    private fun banner(list: String) = entries(data.lists.getAsJsonObject(list)?.get("banner"))

    /** An upstream operating list: a banner entry, then one entry per row; an unknown list is empty. */
    fun operating(list: String, host: String): JsonObject {
        val items = mutableListOf<JsonObject>()
        banner(list).takeIf { it.isNotEmpty() }?.let { entries ->
            items += obj("opId" to "$list-banner", "title" to "Banner", "type" to "BANNER", "banner" to obj("items" to entries.map {
                obj("subject" to subject(it, host), "image" to obj("url" to poster(it, host)), "title" to it.title,
                    "detailPath" to it.path, "subjectId" to it.id)
            }))
        }
        rows(list).forEachIndexed { i, (title, entries) ->
            items += obj("opId" to "$list-${i + 1}", "title" to title, "type" to "SUBJECTS_MOVIE",
                "subjects" to entries.map { obj("subject" to subject(it, host)) })
        }
        return obj("code" to 0, "message" to "ok", "data" to obj("operatingList" to items))
    }

    /** An app API CatalogResponse: the rows of the given lists, first title wins, paged. */
    fun catalog(lists: List<String>, page: Int, size: Int, host: String): JsonObject {
        val all = lists.flatMap { rows(it) }.distinctBy { it.first }
        val from = ((page - 1) * size).coerceIn(0, all.size)
        val to = (from + size.coerceAtLeast(0)).coerceAtMost(all.size)
        val sections = all.subList(from, to).mapIndexed { i, (title, entries) ->
            obj("id" to "sec-${from + i + 1}", "title" to title, "group" to "Explore", "type" to "SUBJECTS_MOVIE",
                "items" to entries.map { movieItem(it, host) })
        }
        val banners = if (page == 1) lists.flatMap { banner(it) }.distinct().map { movieItem(it, host) } else emptyList()
        return obj("sections" to sections, "banners" to banners, "page" to page, "page_size" to size,
            "total_sections" to all.size, "has_more" to (to < all.size))
    }

    /** An M3U playlist of the channels listed under the name, or null when none is. */
    fun playlist(name: String, host: String): String? {
        val channels = data.channels.filter { name in it.playlists }.ifEmpty { return null }
        return "#EXTM3U\n" + channels.joinToString("") {
            "#EXTINF:-1 tvg-id=\"${it.id}\" tvg-logo=\"http://$host/posters/logo-${it.id}.png\" " +
                "group-title=\"${it.group}\",${it.name}\nhttp://$host/live/${it.id}.mp4\n"
        }
    }

    fun config(config: JsonObject, host: String) = config.toString().replace("http://HOST", "http://$host")

    companion object {
        fun load(mediaSize: Int): Catalog {
            val text = Catalog::class.java.getResourceAsStream("/stubs/server/catalog.json")!!.reader().use { it.readText() }
            return Catalog(gson.fromJson(text, Data::class.java), mediaSize)
        }
    }
}
