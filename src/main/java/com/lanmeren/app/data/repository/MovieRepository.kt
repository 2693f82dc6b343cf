/*
 * Supplies the app's catalog rows, title details, stream links and search results, drawing on two
 * remote services: the catalog/detail/stream service and the native sections/search service. Every
 * public call switches to the IO dispatcher and returns a Result, so network or parsing failures
 * come back as failures rather than thrown exceptions. Items pass through a keyword-based
 * adult-content filter before they reach any row, banner or search list. Page-one catalogs,
 * details, streams and searches are kept in companion-object caches that every instance shares;
 * forceRefresh skips reading them and clearCache empties them. Curated directories are built by
 * running fixed search queries, and short-TV rows are padded with bundled entries.
 *
 * Resolves playable stream sources for one season and episode of a subject. It tries a player
 * domain through nativeApi first and falls back to api when that yields nothing or fails.
 * getStream normalises its inputs, builds a cache key and returns any cached StreamResponse
 * straight away. Otherwise it requests the play data, looks up the player domain again once after
 * a failed request, retries with swapped 0/1 numbering and maps the items with toSource. The
 * companion holds state shared by every instance: a concurrent response cache and the last known
 * player domain, which getStream overwrites after a lookup.
 
 */
package com.lanmeren.app.data.repository

import com.lanmeren.app.data.api.ApiClient
import com.lanmeren.app.data.api.MovieboxNativeService
import com.lanmeren.app.data.api.LanmerenApiService
import com.lanmeren.app.data.model.CatalogResponse
import com.lanmeren.app.data.model.CatalogSection
import com.lanmeren.app.data.model.DetailData
import com.lanmeren.app.data.model.DetailResponse
import com.lanmeren.app.data.model.MovieItem
import com.lanmeren.app.data.model.StreamResponse
import com.lanmeren.app.data.model.StreamSource
import com.lanmeren.app.data.model.UpstreamOperatingItem
import com.lanmeren.app.data.model.UpstreamPlayResponse
import com.lanmeren.app.data.model.UpstreamSearchPayload
import com.lanmeren.app.data.model.UpstreamStreamItem
import java.util.concurrent.CancellationException
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Both services default to the shared ApiClient instances, and other clients can be passed in. All
 * cache state sits in the companion object, so a new MovieRepository does not start with empty
 * caches.
 */
class MovieRepository(
    internal val api: LanmerenApiService = ApiClient.apiService,
    internal val nativeApi: MovieboxNativeService = ApiClient.nativeService
) {

    companion object {
        /**
         * The REAL_VAAN_* values are used by searchInternal to pin one fixed entry at the top of
         * matching searches. When upstream does not return that entry, the same values are used to
         * build it.
         */
        const val REAL_VAAN_ID = "5457555768578931920"
        const val REAL_VAAN_SLUG = "the-vvaan-force-of-the-forrest-cam-82dHRN7F9v6"
        const val REAL_VAAN_TITLE = "The Vvaan: Force of the Forrest [Hindi][CAM]"
        const val REAL_VAAN_POSTER = "https://image.tmdb.org/t/p/w780/k2PzL3C8G30n4mJmD9qfQz7j8aR.jpg"
        const val REAL_VAAN_DESC = "An unexpected solar eclipse transforms a routine mining survey into a survival nightmare when an engineer awakens a divine goddess, forcing him to confront powers beyond logic as he becomes the unlikely saviour protecting his people from annihilation."

        /**
         * Exact-match lists checked only by isFakeVaan; entries are compared after trimming the
         * input, so they must be stored already trimmed.
         */
        val FAKE_VAAN_IDS = setOf("5156232201805233360", "4813212061729714704")
        val FAKE_VAAN_SLUGS = setOf(
            "the-vvaan-force-of-the-forrest-hindi-cam-full-movie-QCgZVq5BT86",
            "the-vvaan-force-of-the-forrest-hindi-cam"
        )

        /**
         * Starts at the default domain and is replaced by whatever the domain lookup in getStream
         * settles on after a failed play request.
         */
        @Volatile
        private var cachedPlayerDomain: String = ApiClient.serverOr("https://mzfi.me")

        /**
         * Case-insensitive substring test on both values; a null path counts as empty, so then
         * only the id decides.
         */
        fun mentionsVaan(subjectId: String, detailPath: String?): Boolean {
            val id = subjectId.lowercase()
            val path = detailPath?.lowercase().orEmpty()
            return id.contains("vaan") || id.contains("vvaan") || path.contains("vaan") || path.contains("vvaan")
        }

        /**
         * Null id or slug is treated as an empty string, so two nulls return false. An exact id or
         * slug match returns true at once. Otherwise a slug that contains "vaan" together with
         * "full-movie" or "full_movie" in any case is also rejected, e.g. "my-vaan-full_movie-x"
         * returns true.
         */
        fun isFakeVaan(id: String?, slug: String?): Boolean {
            val cleanId = id?.trim().orEmpty()
            val cleanSlug = slug?.trim().orEmpty()
            if (cleanId in FAKE_VAAN_IDS || cleanSlug in FAKE_VAAN_SLUGS) return true
            if (cleanSlug.contains("vaan", ignoreCase = true) &&
                (cleanSlug.contains("full-movie", ignoreCase = true) || cleanSlug.contains("full_movie", ignoreCase = true))) {
                return true
            }
            return false
        }

        /**
         * Matched as plain lowercase substrings of the text being tested, not as whole words, so a
         * short entry also hits inside a longer word: "lust" matches "illustrated". Entries must
         * stay lowercase because every caller lowercases the text and not the keywords.
         * filterSafeCatalog also tests section titles against this list.
         */
        private val ADULT_KEYWORDS = listOf(
            "savita", "savitabhabhi", "savitabhabi", "bhabhi", "bhabi", "velamma", "kirtu",
            "charmsukh", "palang tod", "palangtod", "kamukta", "desi kisse", "desikisse",
            "rangeen kahaniya", "gandii baat", "gandi baat", "mastram", "kavita bhabhi",
            "kavita bhabi", "riti riwaj", "chull", "ullu", "hotshots", "kooku", "primeshots",
            "voovi", "rabbit movies", "primeplay", "big shots", "bambook", "besharams", "moodx",
            "yessma", "hentai", "ecchi", "erotic", "erotica", "eromanga", "18+", "r-18", "r18",
            "xxx", "porn", "jav", "uncensored", "do you like big girls", "seduced", "seduction",
            "anime edition", "overflow", "boku no pico", "redo of healer", "yosuga no sora",
            "mahou shoujo ai", "master piece", "momoiro", "swamp stamp", "300 en no",
            "shoujo ramune", "discipline", "bible black", "valkyrie drive", "shinmai maou",
            "seieki", "oni chichi", "kyonyuu", "hardtyle", "pleasure", "lust", "nudity", "naked",
            "av idol", "sensual", "bikini warriors", "harem monogatari", "aki sora",
            "resort boin", "mankitsu happening", "rance", "euphoria", "kuroinu", "tsunpuru",
            "tamashii insert", "gakuen de jikan"
        )

        /**
         * Runs cheap targeted checks first and returns on the first hit, then falls back to the
         * full keyword list over all fields. Three core strings are tested against title, slug and
         * poster URL. A second short list is tested against title and slug, and a genre-only list
         * adds "adult" and "hot,romance", which the keyword list lacks.
         */
        fun isAdultContent(movie: MovieItem): Boolean {
            val titleLower = movie.displayTitle.lowercase()
            // The slug falls back to detailSlug when slug is null, so both fields feed the same
            // check.
            val slugLower = (movie.slug ?: movie.detailSlug).lowercase()
            val genreLower = (movie.genre ?: "").lowercase()
            val summaryLower = (movie.summary ?: movie.description ?: "").lowercase()
            val posterLower = movie.displayPoster.lowercase()

            // Fields are joined with single spaces, so a multi-word keyword can match across two
            // fields: a title ending in "big" followed by a slug starting with "shots" yields "big
            // shots".
            val combinedText = "$titleLower $slugLower $genreLower $summaryLower $posterLower"

            val blockMainStrings = listOf("savita", "bhabhi", "bhabi")
            if (blockMainStrings.any { it in titleLower }) return true
            if (blockMainStrings.any { it in slugLower }) return true
            if (blockMainStrings.any { it in posterLower }) return true

            if (listOf("velamma", "kirtu", "charmsukh", "palang tod", "ullu", "gandii baat").any {
                it in titleLower || it in slugLower
            }) return true

            // "hot,romance" only matches that exact comma-joined text, so genre "Hot,Romance" is
            // caught but "Hot, Romance" with a space is not.
            if (listOf("adult", "erotic", "erotica", "hentai", "ecchi", "18+", "r18", "r-18", "porn", "hot,romance").any {
                it in genreLower
            }) return true

            return ADULT_KEYWORDS.any { it in combinedText }
        }

        /**
         * Each pair is (row title shown to the user, search query sent upstream).
         * buildCuratedCatalog pages through this list in order, so the position of a pair decides
         * which page its row appears on.
         */
        internal val ANIME_SPECS = listOf(
            "Top Hindi Dubbed Anime Hits" to "Demon Slayer Hindi",
            "Naruto & Shinobi World (Hindi & Sub)" to "Naruto Hindi",
            "Jujutsu Kaisen & Shonen Hits (Hindi & Sub)" to "Jujutsu Kaisen Hindi",
            "Solo Leveling: Arise from Shadow" to "Solo Leveling Hindi",
            "Dragon Ball Universe (Hindi & Sub)" to "Dragon Ball Hindi",
            "Anime of the Year (Crunchyroll 2026)" to "My Hero Academia",
            "Film of the Year: Demon Slayer" to "Demon Slayer Infinity Castle",
            "Chainsaw Man Universe" to "Chainsaw Man",
            "DAN DA DAN & Supernatural Hits" to "Dandadan",
            "The Apothecary Diaries" to "The Apothecary Diaries",
            "Best Continuing: ONE PIECE" to "One Piece",
            "SPY x FAMILY & Anya Forger" to "Spy x Family",
            "Gachiakuta & SAKAMOTO DAYS" to "Gachiakuta",
            "Kaiju No. 8 & Monster Thrillers" to "Kaiju No. 8",
            "Re:ZERO -Starting Life in Another World" to "Re:Zero",
            "Blue Box & Award Romance" to "Blue Box",
            "Attack on Titan & Legends" to "Attack on Titan",
            "Bleach & Soul Society" to "Bleach",
            "Anime Movies & Masterpieces" to "Makoto Shinkai"
        )

        /**
         * Same (row title, search query) shape as ANIME_SPECS, consumed by getMarvelDirectory
         * through buildCuratedCatalog.
         */
        internal val MARVEL_SPECS = listOf(
            "Avengers: Earth's Mightiest Heroes" to "Avengers",
            "Spider-Man Cinematic Multiverse" to "Spider-Man",
            "Iron Man & Armor Wars" to "Iron Man",
            "Deadpool & Wolverine Saga" to "Deadpool",
            "Thor & The Asgardian Gods" to "Thor",
            "Loki & The Multiverse Saga" to "Loki",
            "Captain America: Brave New World" to "Captain America",
            "Guardians of the Galaxy" to "Guardians of the Galaxy",
            "Doctor Strange & Mystic Arts" to "Doctor Strange",
            "Black Panther & Wakanda Forever" to "Black Panther",
            "X-Men: Mutants United" to "X-Men",
            "Marvel Cinematic Universe Hits" to "Marvel"
        )

        /**
         * Same (row title, search query) shape, consumed by getSeriesDirectory; ten entries make
         * two pages at the default page size of 6.
         */
        internal val SERIES_SPECS = listOf(
            "Top Indian Web Series & Blockbusters" to "Panchayat",
            "Indian Crime, Mafia & Noir Thrillers" to "Sacred Games",
            "Global Blockbusters (Hindi Dubbed)" to "Stranger Things",
            "Epic Fantasy & Dark Sagas" to "House of the Dragon",
            "Superhero & Action Hits" to "The Boys",
            "Master Crime & Mystery Dramas" to "Breaking Bad",
            "Top Youth, College & Comedy Originals" to "Kota Factory",
            "Top K-Dramas & Asian Series (Hindi Dubs)" to "Crash Landing on You",
            "Mind-Bending Sci-Fi Thrillers" to "Black Mirror",
            "High-Stakes Spy & Action Thrillers" to "The Family Man"
        )

        /**
         * Bundled short-drama entries marked subjectType 7, the same value normalizeOperatingList
         * forces on upstream short-TV rows. Several actualId values recur across the regional
         * lists under different titles, so any code that keys on actualId treats those entries as
         * one.
         */
        val INDIAN_SHORT_TV_DRAMAS = listOf(
            MovieItem(subjectId = "6844735587057287416", title = "Raj Tilak", posterUrl = "https://pbcdnw.aoneroom.com/image/2026/06/03/a33d8c8e331b483d6e8c063c9d07dbe6.jpg", slug = "raj-tilak-SVN8FpCXC98", genre = "Hindi Dubbed • Royal Revenge", summary = "A powerful royal saga of honor, bloodline and revenge in modern royalty.", badge = "44 EPs", subjectType = 7),
            MovieItem(subjectId = "6720657898886030016", title = "Golden Boy Ki Love Story", posterUrl = "https://pbcdnw.aoneroom.com/image/2026/06/03/9e4b63f03d14f654a4104e27b57fb442.jpg", slug = "golden-boy-ki-love-story-ej2Qf8rGs08", genre = "Hindi Dubbed • College Romance", summary = "Rich boy meets fearless girl in this heart-melting romantic rollercoaster.", badge = "44 EPs", subjectType = 7),
            MovieItem(subjectId = "487198826558902384", title = "Laapata Rajkumar", posterUrl = "https://pbcdnw.aoneroom.com/image/2026/06/03/7a33c5488315ce55387d101f80e37efc.jpg", slug = "laapata-rajkumar-S9ZZkyinZz", genre = "Hindi Dubbed • Heir Mystery", summary = "The missing billionaire prince returns under disguise to reclaim his dynasty.", badge = "40 EPs", subjectType = 7)
        )

        val FOREIGN_SHORT_TV_DRAMAS = listOf(
            MovieItem(subjectId = "6032170105851759000", title = "Love In Paris", posterUrl = "https://pbcdnw.aoneroom.com/image/2026/06/03/849da0d776e59043976b08909cc94afc.jpg", slug = "love-in-paris-KhvIBrZoBb7", genre = "Global Dubbed • Romance", summary = "A chance Parisian encounter sparks an intense secret love affair.", badge = "40 EPs", subjectType = 7),
            MovieItem(subjectId = "3835698679348970224", title = "Fake Doctor", posterUrl = "https://pbcdnw.aoneroom.com/image/2026/06/05/d7d563cd83478cb48efe37c04d1f6e6e.jpg", slug = "fake-doctor-CJ9KTewxlz4", genre = "Foreign / Sub • Medical Suspense", summary = "An undercover genius doctor saves lives while hiding his true identity.", badge = "42 EPs", subjectType = 7),
            MovieItem(subjectId = "8560879723969238704", title = "Too much, Mr husband", posterUrl = "https://pbcdnw.aoneroom.com/image/2026/06/03/6d90770bb9b7197e76d956989d704aac.jpg", slug = "too-much-mr-husband-Gj1jgk2Voca", genre = "Global Dubbed • CEO Romance", summary = "Contract marriage turns into irresistible jealousy and deep passion.", badge = "50 EPs", subjectType = 7),
            MovieItem(subjectId = "7629663743987040504", title = "My Lucky Star", posterUrl = "https://pbcdnw.aoneroom.com/image/2026/06/03/7688644990e52a768358c46139027b88.jpg", slug = "my-lucky-star-cWUqZMkWB59", genre = "Foreign / Sub • RomCom", summary = "An unlucky girl suddenly becomes the muse of a powerful fashion tycoon.", badge = "38 EPs", subjectType = 7),
            MovieItem(subjectId = "7585212687899317480", title = "King's Killer Comeback", posterUrl = "https://pbcdnw.aoneroom.com/image/2026/06/03/8e857debcf35a3bdff43bd5be2321987.jpg", slug = "kings-killer-comeback-suKqg1Zlk29", genre = "Global Dubbed • Revenge Action", summary = "Betrayed and left for dead, the ultimate fighter returns to destroy the cartel.", badge = "46 EPs", subjectType = 7)
        )

        val KOREAN_SHORT_TV_DRAMAS = listOf(
            MovieItem(subjectId = "7629663743987040504", title = "My Secret Romance (Hindi Dub)", posterUrl = "https://pbcdnw.aoneroom.com/image/2026/06/03/7688644990e52a768358c46139027b88.jpg", slug = "my-secret-romance-hindi-ko82", genre = "Korean • Hindi Dubbed • Multi-Audio", summary = "A one-night stand turns into an intense office romance when she discovers her new CEO boss.", badge = "48 EPs", subjectType = 7),
            MovieItem(subjectId = "6032170105851759000", title = "The Chaebol's Secret Bride", posterUrl = "https://pbcdnw.aoneroom.com/image/2026/06/03/849da0d776e59043976b08909cc94afc.jpg", slug = "chaebol-secret-bride-hindi-kb12", genre = "Korean • Hindi Dubbed • Chaebol Romance", summary = "To save her family, she signs a contract marriage with South Korea's most ruthless heir.", badge = "42 EPs", subjectType = 7),
            MovieItem(subjectId = "7585212687899317480", title = "Sweet Revenge (Hindi Dub)", posterUrl = "https://pbcdnw.aoneroom.com/image/2026/06/03/8e857debcf35a3bdff43bd5be2321987.jpg", slug = "sweet-revenge-korean-hindi-kr77", genre = "Korean • Hindi Dubbed • School Thriller", summary = "A quiet student gets access to a mysterious revenge app that punishes school bullies.", badge = "36 EPs", subjectType = 7)
        )

        val CHINESE_SHORT_TV_DRAMAS = listOf(
            MovieItem(subjectId = "8560879723969238704", title = "The Hidden Heir Bride (Hindi Dub)", posterUrl = "https://pbcdnw.aoneroom.com/image/2026/06/03/6d90770bb9b7197e76d956989d704aac.jpg", slug = "hidden-heir-bride-chinese-hindi-ch99", genre = "Chinese • Hindi Dubbed • CEO Romance", summary = "Despised by her in-laws, she is revealed as the sole heiress of Shanghai's biggest banking empire.", badge = "52 EPs", subjectType = 7),
            MovieItem(subjectId = "3835698679348970224", title = "Mr. Gu's Secret Wife (Hindi Dub)", posterUrl = "https://pbcdnw.aoneroom.com/image/2026/06/05/d7d563cd83478cb48efe37c04d1f6e6e.jpg", slug = "mr-gu-secret-wife-chinese-hindi-mg88", genre = "Chinese • Hindi Dubbed • Billionaire Marriage", summary = "The cold CEO pledged to never love her, until her past rival threatened to take her away.", badge = "46 EPs", subjectType = 7),
            MovieItem(subjectId = "6844735587057287416", title = "Double Identity CEO (Hindi Dub)", posterUrl = "https://pbcdnw.aoneroom.com/image/2026/06/03/a33d8c8e331b483d6e8c063c9d07dbe6.jpg", slug = "double-identity-ceo-chinese-hindi-di01", genre = "Chinese • Hindi Dubbed • Revenge Action", summary = "Living as a humble chauffeur by day, he takes over the billion-dollar tech cartel by night.", badge = "50 EPs", subjectType = 7)
        )

        val JAPANESE_SHORT_TV_DRAMAS = listOf(
            MovieItem(subjectId = "6720657898886030016", title = "Tokyo Revenge (Hindi Dub)", posterUrl = "https://pbcdnw.aoneroom.com/image/2026/06/03/9e4b63f03d14f654a4104e27b57fb442.jpg", slug = "tokyo-revenge-japanese-hindi-tr44", genre = "Japanese • Hindi Dubbed • Tokyo Suspense", summary = "In the neon-lit shadows of Shinjuku, a betrayed investigator returns with a lethal score to settle.", badge = "38 EPs", subjectType = 7),
            MovieItem(subjectId = "487198826558902384", title = "The Boss's Double Life (Hindi Dub)", posterUrl = "https://pbcdnw.aoneroom.com/image/2026/06/03/7a33c5488315ce55387d101f80e37efc.jpg", slug = "boss-double-life-japanese-hindi-bd99", genre = "Japanese • Hindi Dubbed • Corporate Romance", summary = "Her strict Tokyo corporate boss has an unexpected alter ego that only she accidentally uncovers.", badge = "32 EPs", subjectType = 7)
        )

        /**
         * Concatenation order is Indian, Korean, Chinese, Japanese, Foreign: 3 + 3 + 3 + 2 + 5 =
         * 16 entries. getShortTvDirectory takes the first 6 as banners, which are the three Indian
         * and three Korean entries.
         */
        val POPULAR_SHORT_TV_DRAMAS = INDIAN_SHORT_TV_DRAMAS + KOREAN_SHORT_TV_DRAMAS + CHINESE_SHORT_TV_DRAMAS + JAPANESE_SHORT_TV_DRAMAS + FOREIGN_SHORT_TV_DRAMAS

        /**
         * Works in two passes on a catalog that has already been fetched. A section whose
         * lowercased title contains any keyword is dropped whole. Otherwise the section keeps only
         * its non-adult items and is dropped if none remain. Banners are filtered item by item,
         * and every other catalog field is carried over unchanged by copy.
         */
        fun filterSafeCatalog(catalog: CatalogResponse): CatalogResponse {
            val safeSections = catalog.sections.mapNotNull { section ->
                val lower = section.title.lowercase()
                if (ADULT_KEYWORDS.any { it in lower }) return@mapNotNull null
                val safeItems = section.items.filter { !isAdultContent(it) }
                if (safeItems.isEmpty()) null else section.copy(items = safeItems)
            }
            return catalog.copy(
                sections = safeSections,
                banners = catalog.banners.filter { !isAdultContent(it) }
            )
        }

        /**
         * Each directory cache holds only the page-one result of its getter and never expires.
         * These are plain fields, while the detail, stream and search maps are ConcurrentHashMaps
         * because they are keyed and written from many calls.
         */
        internal var trendingCache: CatalogResponse? = null
        internal var moviesDirectoryCache: CatalogResponse? = null
        internal var animeDirectoryCache: CatalogResponse? = null
        internal var marvelDirectoryCache: CatalogResponse? = null
        internal var seriesDirectoryCache: CatalogResponse? = null
        internal var shortTvDirectoryCache: CatalogResponse? = null
        internal val detailCache = ConcurrentHashMap<String, DetailResponse>()
        /**
         * Shared by all repositories and never evicted. Native results are stored only when they
         * have sources or HLS entries, and fallback results only under the same condition, so
         * empty results are fetched again on the next call.
         */
        private val streamCache = ConcurrentHashMap<String, StreamResponse>()
        internal val searchCache = ConcurrentHashMap<String, List<MovieItem>>()

        /**
         * Resets every catalog, detail, search and stream cache at once, so the next call of each
         * getter goes to the network. cachedPlayerDomain is not touched.
         */
        fun clearCache() {
            trendingCache = null
            moviesDirectoryCache = null
            animeDirectoryCache = null
            marvelDirectoryCache = null
            seriesDirectoryCache = null
            shortTvDirectoryCache = null
            detailCache.clear()
            searchCache.clear()
            streamCache.clear()
        }
    }

    /**
     * Each getter returns the cached page-one catalog without a network call, or null until a
     * page-one load has succeeded.
     */
    val cachedTrending: CatalogResponse? get() = trendingCache
    val cachedMoviesDirectory: CatalogResponse? get() = moviesDirectoryCache
    val cachedAnimeDirectory: CatalogResponse? get() = animeDirectoryCache
    val cachedMarvelDirectory: CatalogResponse? get() = marvelDirectoryCache
    val cachedSeriesDirectory: CatalogResponse? get() = seriesDirectoryCache
    val cachedShortTvDirectory: CatalogResponse? get() = shortTvDirectoryCache
    /**
     * Uses the same key rule as getDetail: a null or blank detailPath falls back to subjectId. For
     * example, ("123", "  ") looks up "123".
     */
    fun getCachedDetail(subjectId: String, detailPath: String?): DetailResponse? = detailCache[detailPath?.ifBlank { null } ?: subjectId]

    /**
     * Lowercases and keeps only letters and digits, e.g. "Top Hits & More!" becomes "tophitsmore";
     * null becomes an empty string.
     */
    private fun clean(value: String?): String = (value ?: "").lowercase().filter { it.isLetterOrDigit() }

    /**
     * Splits upstream operating entries into rows and banners in one pass, keeping upstream order.
     * Banner-type entries feed the banner list. Every other entry becomes a row after mapping,
     * adult filtering, short-TV retagging and padding. Rows left empty are skipped.
     */
    internal fun normalizeOperatingList(operatingList: List<UpstreamOperatingItem>?, prefix: String): Pair<List<CatalogSection>, List<MovieItem>> {
        val sections = mutableListOf<CatalogSection>()
        val banners = mutableListOf<MovieItem>()

        (operatingList ?: emptyList()).forEachIndexed { index, item ->
            val sectionTitle = (item.title ?: "").trim().ifBlank { "Featured" }
            // The row id falls back to the entry's position when opId is null, e.g. prefix
            // "live-movie", index 3 gives "live-movie-3".
            val id = "$prefix-${item.opId ?: index}"
            // The test is a case-insensitive substring check, so titles such as "Top Shorts" or
            // "Daily Reels" also count as short TV.
            val isShortTvSection = sectionTitle.contains("Short TV", ignoreCase = true) || sectionTitle.contains("Shorts", ignoreCase = true) || sectionTitle.contains("Reels", ignoreCase = true)
            // All short-TV rows get one shared title, so deduplicateSections later keeps only the
            // first of them.
            val finalSectionTitle = if (isShortTvSection) "Short TV & Reels Dramas" else sectionTitle

            // An entry counts as a banner if its type says so or if it carries a banner object at
            // all. Such an entry never also produces a row.
            if (item.type.equals("BANNER", ignoreCase = true) || item.banner != null) {
                // Prefers banner.items and uses subjects only when the banner or its items list is
                // null. A banner with an empty items list therefore contributes nothing, even if
                // subjects are present. Banner items are not adult-filtered here.
                val bannerItems = item.banner?.items?.mapNotNull { it.toMovieItem() } ?: item.subjects?.mapNotNull { it.toMovieItem() } ?: emptyList()
                banners += bannerItems
            } else {
                val subjectItemsRaw = item.subjects?.mapNotNull { it.toMovieItem() } ?: emptyList()
                // Adult filtering runs before the subjectType override, and only short-TV rows are
                // retagged to type 7.
                val mappedItems = subjectItemsRaw.filter { !isAdultContent(it) }.map { subject ->
                    if (isShortTvSection) subject.copy(subjectType = 7) else subject
                }
                val finalItems = if (isShortTvSection) {
                    // Pad short TV rows with the bundled dramas that the upstream row lacks
                    val existingIds = mappedItems.map { it.actualId }.toSet()
                    // Drops bundled entries whose actualId the upstream row already has. Because
                    // ids repeat across the bundled lists, one upstream match can remove two
                    // entries: an upstream id of "7629663743987040504" removes both bundled
                    // entries sharing it, leaving 14 of the 16 to append.
                    val injectedDramas = POPULAR_SHORT_TV_DRAMAS.filter { it.actualId !in existingIds }
                    mappedItems + injectedDramas
                } else {
                    mappedItems
                }
                // After padding, a short-TV row is empty only if upstream already held every
                // bundled id and had nothing else.
                if (finalItems.isNotEmpty()) {
                    // Every row from this path is grouped under "Explore", and a null upstream
                    // type becomes an empty string.
                    sections += CatalogSection(id = id, title = finalSectionTitle, group = "Explore", type = item.type ?: "", items = finalItems)
                }
            }
        }
        return sections to banners
    }

    /**
     * Keeps the first row for each cleaned title and preserves order, so "Top 10!" and "top 10"
     * collide and the later one is removed. Rows whose title cleans to nothing are dropped as
     * well.
     */
    internal fun deduplicateSections(sections: List<CatalogSection>): List<CatalogSection> {
        val seen = linkedSetOf<String>()
        return sections.filter {
            val key = clean(it.title)
            key.isNotBlank() && seen.add(key)
        }
    }

    /**
     * Pages are 1-based. With 14 sections and pageSize 6: page 2 gives start 6, end 12, hasMore
     * true; page 3 gives 12..14, hasMore false; page 4 gives start 18, which is past the end, so
     * the result is empty with hasMore false. Page 0 or below is clamped to start 0 but gets no
     * banners, since banners go only to page 1.
     */
    internal fun paginateCatalog(allSections: List<CatalogSection>, allBanners: List<MovieItem>, page: Int, pageSize: Int): CatalogResponse {
        val start = ((page - 1) * pageSize).coerceAtLeast(0)
        val end = (start + pageSize).coerceAtMost(allSections.size)
        val pagedSections = if (start < allSections.size) allSections.subList(start, end) else emptyList()
        val pagedBanners = if (page == 1) allBanners else emptyList()
        return CatalogResponse(sections = pagedSections, banners = pagedBanners, page = page, pageSize = pageSize, totalSections = allSections.size, hasMore = end < allSections.size)
    }

    /**
     * Does a stable partition: items whose title or badge contains "hindi" in any case come first,
     * and the rest follow, each group keeping its input order. An item whose key was already seen
     * is skipped. The key is actualId, or displayTitle when actualId is blank, so the first
     * occurrence wins.
     */
    internal fun prioritizeHindiItems(items: List<MovieItem>): List<MovieItem> {
        val hindiItems = mutableListOf<MovieItem>()
        val otherItems = mutableListOf<MovieItem>()
        val seenIds = linkedSetOf<String>()

        items.forEach { item ->
            val idKey = item.actualId.ifBlank { item.displayTitle }
            if (!seenIds.add(idKey)) return@forEach

            val titleLower = item.displayTitle.lowercase()
            val badgeLower = (item.badge ?: "").lowercase()

            val isHindi = titleLower.contains("[hindi]") ||
                    titleLower.contains("hindi") ||
                    badgeLower.contains("hindi")

            if (isHindi) {
                hindiItems.add(item)
            } else {
                otherItems.add(item)
            }
        }
        return hindiItems + otherItems
    }

    /**
     * Pages through the spec list, not through result rows. Each spec on the page runs its query
     * through searchInternal one after another. A query with no results, or one that throws,
     * leaves its row out, so a page can hold fewer than pageSize rows while totalSections still
     * counts every spec.
     */
    internal suspend fun buildCuratedCatalog(specs: List<Pair<String, String>>, group: String, page: Int, pageSize: Int): CatalogResponse {
        val start = ((page - 1) * pageSize).coerceAtLeast(0)
        val end = (start + pageSize).coerceAtMost(specs.size)
        // A page past the end returns an empty catalog with the remaining fields at their
        // defaults, and makes no query.
        if (start >= specs.size) return CatalogResponse(sections = emptyList(), hasMore = false)
        val sections = mutableListOf<CatalogSection>()
        specs.subList(start, end).forEach { (title, query) ->
            try {
                val items = prioritizeHindiItems(searchInternal(query).filter { !isAdultContent(it) })
                if (items.isNotEmpty()) {
                    // String.hashCode is fixed by the JVM for a given string, so the same title
                    // always gives the same row id across runs.
                    val id = "sec-${group}-${title.hashCode()}"
                    sections += CatalogSection(id = id, title = title, group = group, items = items)
                }
            } catch (e: Exception) {
                // A failed query only leaves its section out
            }
        }
        // Takes the first item of each row, capped at six, e.g. 4 rows give 4 banners and 8 rows
        // give 6.
        val banners = sections.flatMap { it.items.take(1) }.take(6)
        return CatalogResponse(sections = sections, banners = banners, page = page, pageSize = pageSize, totalSections = specs.size, hasMore = end < specs.size)
    }

    /**
     * Drops rows without items and passes the rest through filterSafeCatalog; null when neither a
     * row nor a banner is left.
     */
    private fun normalizeCatalogResponse(response: CatalogResponse): CatalogResponse? {
        val safe = filterSafeCatalog(response.copy(sections = response.sections.filter { it.items.isNotEmpty() }))
        return if (safe.sections.isEmpty() && safe.banners.isEmpty()) null else safe
    }

    /**
     * Gives an app-API detail the shape of an upstream one (DetailData.toDetail): seasons for
     * series and short TV, with episode lists filled up to maxEp, and the cast without blank or
     * repeated names. Null when the response names no title.
     */
    private fun enrichDetailResponse(response: DetailResponse): DetailResponse? {
        if (response.subjectId.isNullOrBlank() && response.id.isNullOrBlank()) return null
        return DetailData(subject = response, stars = response.cast).toDetail()
    }

    /**
     * Looks the episode up under the title's own id, as the detail names it, through the native
     * play flow with its API fallback.
     */
    private suspend fun extractStreamLinksFromDetail(detail: DetailResponse, se: Int, ep: Int, subjectId: String, detailPath: String?): StreamResponse =
        getStream(se, ep, detail.subjectId ?: detail.id ?: subjectId, detailPath).getOrThrow()

    /**
     * Marks the response as having a resource exactly when it carries a source, and explains an
     * empty one, e.g. "No stream found for S1E2."
     */
    private fun normalizeStreamResponse(resp: StreamResponse, se: Int, ep: Int): StreamResponse {
        val found = resp.sources.isNotEmpty() || resp.hls.isNotEmpty()
        return resp.copy(hasResource = found, note = if (found) resp.note else resp.note ?: "No stream found for S${se}E$ep.")
    }

    /** Keeps the sources the player can load: an http(s) address, each address once. */
    private fun filterValidStreamLinks(resp: StreamResponse): StreamResponse {
        fun List<StreamSource>.valid() = filter { it.playUrl.startsWith("http") }.distinctBy { it.playUrl }
        return resp.copy(sources = resp.sources.valid(), hls = resp.hls.valid())
    }

    /**
     * Only page 1 is read from and written to the cache. forceRefresh skips the read but still
     * overwrites the page-one cache on success. A null from normalizeCatalogResponse becomes a
     * failed Result through error(), and failures leave the cache as it was.
     */
    suspend fun getTrending(page: Int = 1, pageSize: Int = 6, forceRefresh: Boolean = false): Result<CatalogResponse> = withContext(Dispatchers.IO) {
        if (!forceRefresh && page == 1 && trendingCache != null) return@withContext Result.success(trendingCache!!)
        runCatching {
            val response = api.getCatalog(page = page, limit = pageSize, includeGenres = false)
            val normalized = normalizeCatalogResponse(response) ?: error("Empty catalog response")
            if (page == 1) trendingCache = normalized
            normalized
        }
    }

    /**
     * Downloads the full section list on every uncached call and paginates it locally, so
     * requesting page 2 fetches everything again. Rows are normalized, then deduplicated by title,
     * then cut to the requested page.
     */
    suspend fun getMoviesDirectory(page: Int = 1, pageSize: Int = 6, forceRefresh: Boolean = false): Result<CatalogResponse> = withContext(Dispatchers.IO) {
        if (!forceRefresh && page == 1 && moviesDirectoryCache != null) return@withContext Result.success(moviesDirectoryCache!!)
        runCatching {
            val sectionsResponse = nativeApi.getAppSections(platform = "android")
            val (rawSections, banners) = normalizeOperatingList(sectionsResponse.data?.operatingList, "live-movie")
            val allSections = deduplicateSections(rawSections)
            val paginated = paginateCatalog(allSections, banners, page, pageSize)
            if (page == 1) moviesDirectoryCache = paginated
            paginated
        }
    }

    /**
     * Built by buildCuratedCatalog, which swallows each failing query, so a total network outage
     * usually yields a success with no rows. A page-one result like that is cached like any other
     * until forceRefresh or clearCache.
     */
    suspend fun getSeriesDirectory(page: Int = 1, pageSize: Int = 6, forceRefresh: Boolean = false): Result<CatalogResponse> = withContext(Dispatchers.IO) {
        if (!forceRefresh && page == 1 && seriesDirectoryCache != null) return@withContext Result.success(seriesDirectoryCache!!)
        runCatching {
            val curated = buildCuratedCatalog(SERIES_SPECS, "Series", page, pageSize)
            if (page == 1) seriesDirectoryCache = curated
            curated
        }
    }

    /**
     * Same flow as getSeriesDirectory, using the anime spec list and group "Anime".
     */
    suspend fun getAnimeDirectory(page: Int = 1, pageSize: Int = 6, forceRefresh: Boolean = false): Result<CatalogResponse> = withContext(Dispatchers.IO) {
        if (!forceRefresh && page == 1 && animeDirectoryCache != null) return@withContext Result.success(animeDirectoryCache!!)
        runCatching {
            val curated = buildCuratedCatalog(ANIME_SPECS, "Anime", page, pageSize)
            if (page == 1) animeDirectoryCache = curated
            curated
        }
    }

    /**
     * Same flow as getSeriesDirectory, using the Marvel spec list and group "Marvel".
     */
    suspend fun getMarvelDirectory(page: Int = 1, pageSize: Int = 6, forceRefresh: Boolean = false): Result<CatalogResponse> = withContext(Dispatchers.IO) {
        if (!forceRefresh && page == 1 && marvelDirectoryCache != null) return@withContext Result.success(marvelDirectoryCache!!)
        runCatching {
            val curated = buildCuratedCatalog(MARVEL_SPECS, "Marvel", page, pageSize)
            if (page == 1) marvelDirectoryCache = curated
            curated
        }
    }

    /**
     * Built entirely from bundled lists with no network call. The arguments do not change the
     * content: every page returns the same five rows, the first six POPULAR_SHORT_TV_DRAMAS
     * entries as banners, and fixed page, limit, totalSections and hasMore values.
     */
    suspend fun getShortTvDirectory(page: Int = 1, pageSize: Int = 6, forceRefresh: Boolean = false): Result<CatalogResponse> = withContext(Dispatchers.IO) {
        if (!forceRefresh && page == 1 && shortTvDirectoryCache != null) return@withContext Result.success(shortTvDirectoryCache!!)
        runCatching {
            val response = CatalogResponse(
                sections = listOf(CatalogSection(id = "sec-indian", title = "Indian Drama Shorts & Web Series", group = "Series", items = INDIAN_SHORT_TV_DRAMAS), CatalogSection(id = "sec-korean", title = "Korean Dramas (Multi-Audio)", group = "Series", items = KOREAN_SHORT_TV_DRAMAS), CatalogSection(id = "sec-chinese", title = "Chinese Shorts (Hindi Dubbed)", group = "Series", items = CHINESE_SHORT_TV_DRAMAS), CatalogSection(id = "sec-japanese", title = "Japanese Suspense Dramas", group = "Series", items = JAPANESE_SHORT_TV_DRAMAS), CatalogSection(id = "sec-foreign", title = "Foreign Dubbed Web Series", group = "Series", items = FOREIGN_SHORT_TV_DRAMAS)),
                banners = POPULAR_SHORT_TV_DRAMAS.take(6), page = 1, pageSize = 4, totalSections = 4, hasMore = false
            )
            // Cached only when page is 1, even though every page produces the same response.
            if (page == 1) shortTvDirectoryCache = response
            response
        }
    }

    /**
     * The cache key is the detail path when it is non-blank, otherwise subjectId. Only successful
     * enriched responses are stored. A null from enrichDetailResponse becomes a failed Result
     * through error(), so failures are retried on the next call.
     */
    suspend fun getDetail(subjectId: String, detailPath: String?, forceRefresh: Boolean = false): Result<DetailResponse> = withContext(Dispatchers.IO) {
        val slugKey = detailPath?.ifBlank { null }
        val cacheKey = slugKey ?: subjectId
        if (!forceRefresh) detailCache[cacheKey]?.let { return@withContext Result.success(it) }
        runCatching {
            val response = api.getDetail(detailPath = detailPath, subjectId = subjectId)
            val enriched = enrichDetailResponse(response) ?: error("Invalid detail response")
            detailCache[cacheKey] = enriched
            enriched
        }
    }

    /**
     * Stream results are cached per subject, path, season and episode, with no forceRefresh
     * option. The raw detailPath is part of the key, so a null path gives a key such as
     * "123:null:1:1".
     */
    suspend fun getStream(subjectId: String, detailPath: String?, se: Int = 1, ep: Int = 1): Result<StreamResponse> = withContext(Dispatchers.IO) {
        val cacheKey = "$subjectId:$detailPath:$se:$ep"
        streamCache[cacheKey]?.let { return@withContext Result.success(it) }
        runCatching {
            // Reuses a cached detail or fetches one, and stores any fetched detail for later
            // getDetail calls. The key here is detailPath ?: subjectId with no blank check, so a
            // blank but non-null detailPath is used as the key as it is, unlike getDetail. A
            // failed detail fetch is swallowed to null, which leads to the stream endpoint below.
            val detail = detailCache[detailPath ?: subjectId] ?: runCatching { api.getDetail(detailPath, subjectId) }.getOrNull()?.let { enrichDetailResponse(it) }?.also { detailCache[detailPath ?: subjectId] = it }

            // When a detail is available, links are extracted from it. Only when no detail is
            // available is the dedicated stream endpoint called.
            val extractedResponse = if (detail != null) {
                extractStreamLinksFromDetail(detail, se, ep, subjectId, detailPath)
            } else {
                api.getStream(subjectId, detailPath, se, ep)
            }
            // Normalization runs before link filtering, and only the filtered result is cached.
            // Any exception here becomes a failed Result and nothing is stored.
            val stream = filterValidStreamLinks(normalizeStreamResponse(extractedResponse, se, ep))

            streamCache[cacheKey] = stream
            stream
        }
    }

    suspend fun getStream(
        se: Int,
        ep: Int,
        subjectId: String,
        detailPath: String?,
    ): Result<StreamResponse> {
        // Negative numbers are clamped to 0, e.g. se = -1, ep = 3 becomes 0 and 3.
        val cleanSe = if (se < 0) 0 else se
        val cleanEp = if (ep < 0) 0 else ep
        // A matching subject is replaced by a fixed id. The path falls back to that id when blank,
        // and if the pair still matches, the path is replaced by a fixed one.
        val vaanSubjectId = if (mentionsVaan(subjectId, detailPath)) REAL_VAAN_ID else subjectId
        val vaanDetailPath = detailPath.takeIf { !it.isNullOrBlank() } ?: vaanSubjectId
        val finalDetailPath = if (mentionsVaan(vaanSubjectId, vaanDetailPath)) REAL_VAAN_SLUG else vaanDetailPath
        // Joins id, path, season and episode with hyphens, e.g. id 42, path x, se 1, ep 2 gives
        // 42-x-1-2.
        val cacheKey = "$vaanSubjectId-$finalDetailPath-$cleanSe-$cleanEp"

        streamCache[cacheKey]?.let { return Result.success(it) }

        return try {
            val playerDomain = cachedPlayerDomain
            var playReferer = playReferer(playerDomain, vaanSubjectId, finalDetailPath, cleanSe, cleanEp)
            // Null here means the play request threw, not that it returned no streams.
            var nativeSourcesRaw = fetchPlayOrNull(playerDomain, vaanSubjectId, finalDetailPath, cleanSe, cleanEp)

            // A failed request means the cached player domain may be stale, so look it up again
            if (nativeSourcesRaw == null) {
                var freshDomain = ApiClient.serverOr("https://mzfi.me")
                try {
                    val rawDomain = nativeApi.getPlayerDomain().data?.trimEnd('/')
                    if (!rawDomain.isNullOrBlank()) {
                        freshDomain = rawDomain
                    }
                } catch (e: Exception) {
                    // keep the default domain
                }
                // Stored even when the lookup threw or came back blank; in that case the cached
                // domain resets to the default.
                cachedPlayerDomain = freshDomain
                // Called without the OrNull wrapper, so a second failure jumps to the outer catch
                // and the api fallback.
                nativeSourcesRaw = fetchPlay(freshDomain, vaanSubjectId, finalDetailPath, cleanSe, cleanEp)
                // The streams came from the fresh domain, so their referer names it.
                playReferer = playReferer(freshDomain, vaanSubjectId, finalDetailPath, cleanSe, cleanEp)
            }

            var streams = nativeSourcesRaw?.data
            var streamReferer = playReferer

            // Nothing found: try the swapped season/episode numbering (0 <-> 1)
            if (streams?.streams.isNullOrEmpty() && streams?.hls.isNullOrEmpty() && cleanSe <= 1 && cleanEp <= 1) {
                val swapSe = if (cleanSe == 0) 1 else 0
                val swapEp = if (cleanEp == 0) 1 else 0
                val swapReferer = playReferer(cachedPlayerDomain, vaanSubjectId, finalDetailPath, swapSe, swapEp)
                val swapped = fetchPlayOrNull(cachedPlayerDomain, vaanSubjectId, finalDetailPath, swapSe, swapEp)?.data
                if (!swapped?.streams.isNullOrEmpty() || !swapped?.hls.isNullOrEmpty()) {
                    streams = swapped
                    streamReferer = swapReferer
                }
            }

            // A missing hasResource flag counts as false and selects the not-found message below,
            // even when sources were mapped.
            val hasResource = streams?.hasResource ?: false
            val nativeSources = streams?.streams.orEmpty().map { stream ->
                stream.toSource(defaultType = "MP4", referer = streamReferer)
            }
            val nativeHls = streams?.hls.orEmpty().map { hls ->
                hls.toSource(defaultType = "HLS", referer = streamReferer)
            }

            // An empty native result defers wholly to api. An exception from fetchApiStream here
            // reaches the catch below, which calls the api once more.
            if (nativeSources.isEmpty() && nativeHls.isEmpty()) {
                val fallbackResponse = fetchApiStream(vaanSubjectId, finalDetailPath, cleanSe, cleanEp)
                if (fallbackResponse.sources.isNotEmpty() || fallbackResponse.hls.isNotEmpty()) {
                    streamCache[cacheKey] = fallbackResponse
                }
                return Result.success(fallbackResponse)
            }

            val response = StreamResponse(
                hasResource = hasResource,
                sources = nativeSources,
                hls = nativeHls,
                freeEpisodes = streams?.freeNum,
                note = if (hasResource) null else "No stream found for this episode.",
            )
            streamCache[cacheKey] = response
            Result.success(response)
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            // Any other error falls back to the api without caching. If that also throws, the
            // original error is returned, not the fallback one.
            try {
                Result.success(fetchApiStream(vaanSubjectId, finalDetailPath, cleanSe, cleanEp))
            } catch (fallbackError: Exception) {
                Result.failure(e)
            }
        }
    }

    /** Loads the stream from the API, retrying with swapped season/episode numbering when it is empty. */
    private suspend fun fetchApiStream(subjectId: String, detailPath: String, se: Int, ep: Int): StreamResponse {
        // A failure of this first call propagates to the caller; only a failure of the swapped
        // retry is swallowed.
        var fallbackResponse = api.getStream(subjectId, detailPath, se, ep)
        if (fallbackResponse.sources.isEmpty() && fallbackResponse.hls.isEmpty() && se <= 1 && ep <= 1) {
            try {
                val retryResponse = api.getStream(subjectId, detailPath, if (se == 0) 1 else 0, if (ep == 0) 1 else 0)
                if (retryResponse.sources.isNotEmpty() || retryResponse.hls.isNotEmpty()) {
                    fallbackResponse = retryResponse
                }
            } catch (e: Exception) {
                // keep the first response
            }
        }
        return fallbackResponse
    }

    /**
     * Turns any exception from fetchPlay into null, so callers treat a failed request like a
     * missing response.
     */
    private suspend fun fetchPlayOrNull(playerDomain: String, subjectId: String, detailPath: String, se: Int, ep: Int): UpstreamPlayResponse? {
        return try {
            fetchPlay(playerDomain, subjectId, detailPath, se, ep)
        } catch (e: Exception) {
            null
        }
    }

    /**
     * Builds the Referer with playReferer and the Origin from the same domain, so the request URL
     * and its headers agree on domain, id, path, season and episode.
     */
    private suspend fun fetchPlay(playerDomain: String, subjectId: String, detailPath: String, se: Int, ep: Int): UpstreamPlayResponse {
        return nativeApi.getPlayStreams(
            url = "$playerDomain/wefeed-h5api-bff/subject/play?subjectId=$subjectId&se=$se&ep=$ep&detailPath=$detailPath",
            referer = playReferer(playerDomain, subjectId, detailPath, se, ep),
            headers = mapOf(
                "User-Agent" to "Mozilla/5.0 (Windows NT 10.0; Win64; x64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/148.0.0.0 Safari/537.36",
                "Accept" to "application/json",
                "Origin" to playerDomain,
            ),
        )
    }

    /**
     * The same page URL is attached to each mapped StreamSource, so playback can send the referer
     * the play request used.
     */
    private fun playReferer(playerDomain: String, subjectId: String, detailPath: String, se: Int, ep: Int): String =
        "$playerDomain/spa/videoPlayPage/movies/$detailPath?id=$subjectId&type=/movie/detail&detailSe=$se&detailEp=$ep&lang=en"

    /**
     * Keeps the raw resolutions value and falls back to the given default type when format is
     * null.
     */
    private fun UpstreamStreamItem.toSource(defaultType: String, referer: String?) = StreamSource(
        url = url.orEmpty(),
        referer = referer,
        resolution = resolutions?.toString()?.removeSuffix(".0")?.trim().let {
            when {
                it.isNullOrBlank() || it.equals("null", ignoreCase = true) -> "Auto"
                it.endsWith("p", ignoreCase = true) -> it
                else -> "${it}p"
            }
        },
        format = format ?: defaultType,
        size = size,
    )

    /**
     * Fetches a single page of at most 20 results; the item list falls back to data.list when
     * data.items is null. Results are mapped, adult-filtered, deduplicated by actualId (or
     * displayTitle when the id is blank) and ordered with Hindi items first. For the REAL_VAAN
     * queries, the fixed entry is then moved to the front.
     */
    internal suspend fun searchInternal(query: String): List<MovieItem> {
        val q = query.trim()
        val response = nativeApi.search(UpstreamSearchPayload(keyword = q, page = 1, perPage = 20))
        val items = response.data?.items ?: response.data?.list ?: emptyList()

        val mapped = items.map { it.toMovieItem() }.filter { !isAdultContent(it) }.distinctBy { it.actualId.ifBlank { it.displayTitle } }
        val safeItems = prioritizeHindiItems(mapped)
        // A case-insensitive substring test, so any query containing "force of the", such as "The
        // Force of the Sea", also triggers the pinning below.
        val isVaanSearch = q.lowercase().contains("vaan") || q.lowercase().contains("force of the")

        if (!isVaanSearch) return safeItems

        // Pin the genuine title first, falling back to a built-in entry when upstream lacks it
        val filteredItems = safeItems.filter { it.actualId != REAL_VAAN_ID && it.slug != REAL_VAAN_SLUG }
        // An upstream item matching by id or by slug is reused as it is. Only when neither matches
        // is the bundled entry built from the REAL_VAAN constants.
        val vaan = safeItems.find { it.actualId == REAL_VAAN_ID || it.slug == REAL_VAAN_SLUG } ?: MovieItem(
            subjectId = REAL_VAAN_ID,
            title = REAL_VAAN_TITLE,
            posterUrl = REAL_VAAN_POSTER,
            slug = REAL_VAAN_SLUG,
            rating = "7.8",
            genre = "Action / Fantasy / Hindi",
            year = "2026",
            releaseDate = "2026",
            summary = REAL_VAAN_DESC,
            badge = "Hindi",
            subjectType = 0
        )
        // For a triggering query the result always starts with that entry, even when upstream
        // returned nothing, and any matching upstream items are removed from the rest of the list.
        return listOf(vaan) + filteredItems
    }

    /**
     * Blank queries return an empty success without a network call and are not cached. The cache
     * key is the trimmed query with case kept, so "Abc" and "abc" are stored separately. Failures
     * are not cached, and forceRefresh skips the read but still overwrites the entry on success.
     */
    suspend fun search(query: String, forceRefresh: Boolean = false): Result<List<MovieItem>> = withContext(Dispatchers.IO) {
        val q = query.trim()
        if (q.isBlank()) return@withContext Result.success(emptyList())
        if (!forceRefresh) searchCache[q]?.let { return@withContext Result.success(it) }
        runCatching {
            val res = searchInternal(q)
            searchCache[q] = res
            res
        }
    }
}
