/*
 * Keeps built-in lists of embed-player servers for each content type, lets a remote list of
 * override rows replace them, picks a starting server and the next fallback from whichever list is
 * active, and fills a server's URL template for one media item. applyRemoteProviderOverrides
 * merges remote rows onto built-in entries into remoteOverridesByCategory, and servers() then
 * returns either those merged lists or the built-in ones, depending on two flags.
 * resolvePreferredServer and nextFallbackServer both read servers() and throw when it is empty.
 * When requireRemoteConfiguration is true, a successful applyRemoteProviderOverrides must come
 * before any resolve call.
 */
package tech.cyrinix.app.core.providers

import tech.cyrinix.app.core.models.AudioMode
import tech.cyrinix.app.core.models.MediaContentType
import tech.cyrinix.app.core.models.MediaItem
import tech.cyrinix.app.core.models.StreamServer

/**
 * A singleton, so the flags, the version and the override map set here are shared by every caller
 * in the process.
 */
object StreamProviderEngine {

    /**
     * Holds the configVersion passed to the last applyRemoteProviderOverrides call, but only when
     * that call left at least one category non-empty. It is null before any apply, after an empty
     * or fully unmatched apply, and after a reset.
     */
    var activeConfigVersion: Int? = null
        private set

    // True once a remote configuration has been applied.
    var isServerConfigured: Boolean = false
        private set

    // When true, servers() offers none until a remote configuration has been applied.
    var requireRemoteConfiguration: Boolean = false

    /**
     * Empty until an apply call. After a non-empty apply it holds all four content types, and some
     * of them can map to empty lists. A type with no matching rows then offers no servers at all
     * while the other types do.
     */
    private var remoteOverridesByCategory: Map<MediaContentType, List<StreamServer>> = emptyMap()

    /**
     * One remote row. category is compared case-insensitively with "movie", "tv", "anime" or
     * "hentai", and sourceName with a built-in server name. A row whose source has no built-in
     * entry is dropped, so the URL template always comes from the built-in list.
     */
    data class RemoteProviderOverride(
        val providerKey: String, val sourceName: String, val category: String,
        val displayAlias: String, val priority: Int, val qualityLabel: String,
        val badgeLabel: String, val isAdFree: Boolean, val isMultiAudio: Boolean,
        val supportsSub: Boolean, val supportsDub: Boolean
    )
    /**
     * Built-in movie servers, used while no remote configuration is applied. Every template has
     * only the {id} placeholder. The names repeat those in tvServers in the same order, so one
     * sourceName matches in both categories.
     */
    val movieServers: List<StreamServer> = listOf(
        StreamServer("VidFast 4K VC", "https://vidfast.vc/movie/{id}?autoPlay=true", 1, 1, "4K", "4K ULTRA FAST", true, true, true, true),
        StreamServer("VidLink Pro", "https://vidlink.pro/movie/{id}?primaryColor=FFFFFF&secondaryColor=141416&iconColor=FFFFFF&autoplay=true", 1, 2, "4K", "4K · MULTI", true, true, true, true),
        StreamServer("Videasy 4K", "https://player.videasy.to/movie/{id}", 1, 3, "4K", "4K HDR · CLEAN", true, true, true, true),
        StreamServer("VidUp 4K Pro", "https://vidup.to/movie/{id}?autoPlay=true", 1, 4, "4K", "4K DIRECT", true, true, true, true),
        StreamServer("VidCore 4K", "https://vidcore.io/movie/{id}?autoPlay=true", 1, 5, "4K", "4K MULTI-CDN", true, true, true, true),
        StreamServer("VidSrc.sh VIP", "https://vidsrc.sh/embed/movie?tmdb={id}", 1, 6, "4K", "HIGH UPTIME", true, true, true, true),
        StreamServer("VidSrc.su 4K", "https://vidsrc.su/embed/movie/{id}", 1, 7, "4K", "4K DIRECT", true, true, true, true),
        StreamServer("VidNest Direct", "https://vidnest.fun/movie/{id}", 1, 8, "1080p", "MULTI-AUDIO", true, true, true, true),
        StreamServer("CineSrc VIP", "https://cinesrc.st/embed/movie/{id}", 1, 9, "1080p", "AD-LIGHT", true, true, true, true),
        StreamServer("VidZee 4K", "https://player.vidzee.wtf/embed/movie/{id}", 1, 10, "4K", "4K VIP CDN", true, true, true, true),
        StreamServer("SpencerDevs 4K", "https://spencerdevs.xyz/movie/{id}", 1, 11, "4K", "CLEAN UI", true, true, true, true),
        StreamServer("VidRock 4K", "https://vidrock.net/movie/{id}", 1, 12, "4K", "FAST CDN", true, true, true, true),
        StreamServer("VidSrc.tw Pro", "https://vidsrc.tw/embed/movie/{id}", 2, 13, "1080p", "VIP HLS", true, true, true, true),
        StreamServer("VidSrc.io HD", "https://vidsrc.io/embed/movie/{id}", 2, 14, "1080p", "MULTI-HOST", true, true, true, true),
        StreamServer("VidSrc.pm VIP", "https://vidsrc.pm/embed/movie/{id}", 2, 15, "1080p", "VIDFLIX HD", true, true, true, true),
        StreamServer("VidSrc.win Direct", "https://vidsrc.win/movie?id={id}", 2, 16, "1080p", "FAST HLS", true, true, true, true),
        StreamServer("VidSrc.to HD", "https://vidsrc.to/embed/movie/{id}", 2, 17, "1080p", "1080p HD", true, true, true, true),
        StreamServer("AnyEmbed VIP", "https://anyembed.xyz/embed/tmdb-movie-{id}", 2, 18, "1080p", "MULTI-AUDIO", true, true, true, true),
        StreamServer("AutoEmbed Me", "https://autoembed.me/movie/tmdb/{id}", 2, 19, "1080p", "MULTI-SUB", true, true, true, true),
        StreamServer("AutoEmbed Co", "https://autoembed.co/movie/tmdb/{id}", 2, 20, "1080p", "MULTI-SRC", true, true, true, true),
        StreamServer("SmashyStream Pro", "https://embed.smashystream.com/playere.php?tmdb={id}", 2, 21, "1080p", "FAST 1080p", false, true, true, true),
        StreamServer("NontonGo Global", "https://www.nontongo.win/embed/movie/{id}", 2, 22, "1080p", "GLOBAL CDN", false, true, true, true),
        StreamServer("VidSpark HD", "https://vidspark.to/movie/{id}", 2, 23, "1080p", "DIRECT HLS", true, true, true, true),
        StreamServer("Videasy Net", "https://player.videasy.net/movie/{id}", 2, 24, "4K", "4K MIRROR", true, true, true, true),
        StreamServer("VidFast Pro", "https://vidfast.pro/movie/{id}?autoPlay=true", 2, 25, "4K", "FAST CDN", true, true, true, true),
        StreamServer("VidCore Net", "https://vidcore.net/movie/{id}?autoPlay=true", 2, 26, "1080p", "CLEAN HD", true, true, true, true),
        StreamServer("VidFast IO", "https://vidfast.io/movie/{id}?autoPlay=true", 3, 27, "1080p", "IO MIRROR", true, true, true, true),
        StreamServer("VidFast IN", "https://vidfast.in/movie/{id}?autoPlay=true", 3, 28, "1080p", "IN MIRROR", true, true, true, true),
        StreamServer("VidFast ME", "https://vidfast.me/movie/{id}?autoPlay=true", 3, 29, "1080p", "ME MIRROR", true, true, true, true),
        StreamServer("VidFast PM", "https://vidfast.pm/movie/{id}?autoPlay=true", 3, 30, "1080p", "PM MIRROR", true, true, true, true),
        StreamServer("VidFast XYZ", "https://vidfast.xyz/movie/{id}?autoPlay=true", 3, 31, "1080p", "XYZ MIRROR", true, true, true, true),
        StreamServer("VidSrc.me VIP", "https://vidsrc.me/embed/movie?tmdb={id}", 3, 32, "1080p", "ME MIRROR", true, false, true, true),
        StreamServer("VidSrc.sh Direct", "https://vidsrc.sh/embed/movie/{id}", 3, 33, "1080p", "SH MIRROR", true, false, true, true),
        StreamServer("AnyEmbed Direct", "https://anyembed.xyz/movie/{id}", 3, 34, "1080p", "ANY MIRROR", true, false, true, true),
        StreamServer("2Embed CC", "https://www.2embed.cc/embed/{id}", 3, 35, "1080p", "2EMBED HD", false, false, true, true),
        StreamServer("2Embed Skin", "https://www.2embed.skin/embed/{id}", 3, 36, "1080p", "BACKUP", false, false, true, true)
    )

    /**
     * Built-in TV servers. Their templates take {id}, {season} and {episode}. buildStreamURL can
     * rewrite many of these shapes into movie form when the item looks like a movie.
     */
    val tvServers: List<StreamServer> = listOf(
        StreamServer("VidFast 4K VC", "https://vidfast.vc/tv/{id}/{season}/{episode}?autoPlay=true&nextButton=true", 1, 1, "4K", "4K ULTRA FAST", true, true, true, true),
        StreamServer("VidLink Pro", "https://vidlink.pro/tv/{id}/{season}/{episode}?primaryColor=FFFFFF&secondaryColor=141416&iconColor=FFFFFF&nextbutton=true&autoplay=true", 1, 2, "4K", "4K · MULTI", true, true, true, true),
        StreamServer("Videasy 4K", "https://player.videasy.to/tv/{id}/{season}/{episode}?nextEpisode=true&autoplayNextEpisode=true", 1, 3, "4K", "4K HDR · CLEAN", true, true, true, true),
        StreamServer("VidUp 4K Pro", "https://vidup.to/tv/{id}/{season}/{episode}?autoPlay=true", 1, 4, "4K", "4K DIRECT", true, true, true, true),
        StreamServer("VidCore 4K", "https://vidcore.io/tv/{id}/{season}/{episode}?autoPlay=true", 1, 5, "4K", "4K MULTI-CDN", true, true, true, true),
        StreamServer("VidSrc.sh VIP", "https://vidsrc.sh/embed/tv?tmdb={id}&season={season}&episode={episode}", 1, 6, "4K", "HIGH UPTIME", true, true, true, true),
        StreamServer("VidSrc.su 4K", "https://vidsrc.su/embed/tv/{id}/{season}/{episode}", 1, 7, "4K", "4K DIRECT", true, true, true, true),
        StreamServer("VidNest Direct", "https://vidnest.fun/tv/{id}/{season}/{episode}", 1, 8, "1080p", "MULTI-AUDIO", true, true, true, true),
        StreamServer("CineSrc VIP", "https://cinesrc.st/embed/tv/{id}?s={season}&e={episode}", 1, 9, "1080p", "AUTO-SKIP", true, true, true, true),
        StreamServer("VidZee 4K", "https://player.vidzee.wtf/embed/tv/{id}/{season}/{episode}", 1, 10, "4K", "4K VIP CDN", true, true, true, true),
        StreamServer("SpencerDevs 4K", "https://spencerdevs.xyz/tv/{id}/{season}/{episode}", 1, 11, "4K", "CLEAN UI", true, true, true, true),
        StreamServer("VidRock 4K", "https://vidrock.net/tv/{id}/{season}/{episode}", 1, 12, "4K", "FAST CDN", true, true, true, true),
        StreamServer("VidSrc.tw Pro", "https://vidsrc.tw/embed/tv/{id}/{season}/{episode}", 2, 13, "1080p", "VIP HLS", true, true, true, true),
        StreamServer("VidSrc.io HD", "https://vidsrc.io/embed/tv/{id}/{season}/{episode}", 2, 14, "1080p", "MULTI-HOST", true, true, true, true),
        StreamServer("VidSrc.pm VIP", "https://vidsrc.pm/embed/tv/{id}/{season}/{episode}", 2, 15, "1080p", "VIDFLIX HD", true, true, true, true),
        StreamServer("VidSrc.win Direct", "https://vidsrc.win/tv?id={id}&s={season}&e={episode}", 2, 16, "1080p", "FAST HLS", true, true, true, true),
        StreamServer("VidSrc.to HD", "https://vidsrc.to/embed/tv/{id}/{season}/{episode}", 2, 17, "1080p", "1080p HD", true, true, true, true),
        StreamServer("AnyEmbed VIP", "https://anyembed.xyz/embed/tmdb-tv-{id}/{season}/{episode}", 2, 18, "1080p", "MULTI-AUDIO", true, true, true, true),
        StreamServer("AutoEmbed Me", "https://autoembed.me/tv/tmdb/{id}-{season}-{episode}", 2, 19, "1080p", "MULTI-SUB", true, true, true, true),
        StreamServer("AutoEmbed Co", "https://autoembed.co/tv/tmdb/{id}-{season}-{episode}", 2, 20, "1080p", "MULTI-SRC", true, true, true, true),
        StreamServer("SmashyStream Pro", "https://embed.smashystream.com/playere.php?tmdb={id}&season={season}&episode={episode}", 2, 21, "1080p", "FAST 1080p", false, true, true, true),
        StreamServer("NontonGo Global", "https://www.nontongo.win/embed/tv/{id}/{season}/{episode}", 2, 22, "1080p", "GLOBAL CDN", false, true, true, true),
        StreamServer("VidSpark HD", "https://vidspark.to/tv/{id}/{season}/{episode}", 2, 23, "1080p", "DIRECT HLS", true, true, true, true),
        StreamServer("Videasy Net", "https://player.videasy.net/tv/{id}/{season}/{episode}?nextEpisode=true", 2, 24, "4K", "4K MIRROR", true, true, true, true),
        StreamServer("VidFast Pro", "https://vidfast.pro/tv/{id}/{season}/{episode}?autoPlay=true&nextButton=true", 2, 25, "4K", "FAST CDN", true, true, true, true),
        StreamServer("VidCore Net", "https://vidcore.net/tv/{id}/{season}/{episode}?autoPlay=true", 2, 26, "1080p", "CLEAN HD", true, true, true, true),
        StreamServer("VidFast IO", "https://vidfast.io/tv/{id}/{season}/{episode}?autoPlay=true", 3, 27, "1080p", "IO MIRROR", true, true, true, true),
        StreamServer("VidFast IN", "https://vidfast.in/tv/{id}/{season}/{episode}?autoPlay=true", 3, 28, "1080p", "IN MIRROR", true, true, true, true),
        StreamServer("VidFast ME", "https://vidfast.me/tv/{id}/{season}/{episode}?autoPlay=true", 3, 29, "1080p", "ME MIRROR", true, true, true, true),
        StreamServer("VidFast PM", "https://vidfast.pm/tv/{id}/{season}/{episode}?autoPlay=true", 3, 30, "1080p", "PM MIRROR", true, true, true, true),
        StreamServer("VidFast XYZ", "https://vidfast.xyz/tv/{id}/{season}/{episode}?autoPlay=true", 3, 31, "1080p", "XYZ MIRROR", true, true, true, true),
        StreamServer("VidSrc.me VIP", "https://vidsrc.me/embed/tv?tmdb={id}&season={season}&episode={episode}", 3, 32, "1080p", "ME MIRROR", true, false, true, true),
        StreamServer("VidSrc.sh Direct", "https://vidsrc.sh/embed/tv/{id}/{season}/{episode}", 3, 33, "1080p", "SH MIRROR", true, false, true, true),
        StreamServer("AnyEmbed Direct", "https://anyembed.xyz/tv/{id}/{season}/{episode}", 3, 34, "1080p", "ANY MIRROR", true, false, true, true),
        StreamServer("2Embed CC", "https://www.2embed.cc/embedtv/{id}&s={season}&e={episode}", 3, 35, "1080p", "2EMBED HD", false, false, true, true),
        StreamServer("2Embed Skin", "https://www.2embed.skin/embedtv/{id}?s={season}&e={episode}", 3, 36, "1080p", "BACKUP", false, false, true, true)
    )

    /**
     * Built-in anime servers. A few templates need {mal_id} or {anilist_id} plus {mode}, and
     * buildStreamURL swaps those for TMDB-style templates when the matching id is missing.
     */
    val animeServers: List<StreamServer> = listOf(
        StreamServer("VidFast Anime 4K", "https://vidfast.vc/tv/{id}/{season}/{episode}?autoPlay=true&nextButton=true", 1, 1, "4K", "4K SUB/DUB", true, true, true, true),
        StreamServer("VidLink Anime 4K", "https://vidlink.pro/anime/{mal_id}/{episode}/{mode}?fallback=true&primaryColor=FFFFFF&autoplay=true", 1, 2, "4K", "MAL 4K DIRECT", true, true, true, true),
        StreamServer("Videasy Anime 4K", "https://player.videasy.to/tv/{id}/{season}/{episode}?nextEpisode=true&autoplayNextEpisode=true", 1, 3, "4K", "4K HDR ANIME", true, true, true, true),
        StreamServer("VidLink TMDB Pro", "https://vidlink.pro/tv/{id}/{season}/{episode}?primaryColor=FFFFFF&nextbutton=true&autoplay=true", 1, 4, "4K", "4K MULTI-AUDIO", true, true, true, true),
        StreamServer("VidUp Anime 4K", "https://vidup.to/tv/{id}/{season}/{episode}?autoPlay=true", 1, 5, "4K", "4K DIRECT", true, true, true, true),
        StreamServer("VidCore Anime 4K", "https://vidcore.io/tv/{id}/{season}/{episode}?autoPlay=true", 1, 6, "4K", "4K MULTI-CDN", true, true, true, true),
        StreamServer("VidNest AnimePahe", "https://vidnest.fun/animepahe/{anilist_id}/{episode}/{mode}", 1, 7, "1080p", "ANIMEPAHE DIRECT", true, true, true, true),
        StreamServer("VidNest AniList", "https://vidnest.fun/anime/{anilist_id}/{episode}/{mode}", 1, 8, "1080p", "DIRECT SUB/DUB", true, true, true, true),
        StreamServer("VidSrc.sh Anime", "https://vidsrc.sh/embed/tv?tmdb={id}&season={season}&episode={episode}", 1, 9, "1080p", "HIGH UPTIME", true, true, true, true),
        StreamServer("VidSrc.su Anime", "https://vidsrc.su/embed/tv/{id}/{season}/{episode}", 1, 10, "4K", "4K DIRECT", true, true, true, true),
        StreamServer("CineSrc Anime", "https://cinesrc.st/embed/tv/{id}?s={season}&e={episode}", 2, 11, "1080p", "AUTO-SKIP OP", true, true, true, true),
        StreamServer("VidZee Anime", "https://player.vidzee.wtf/embed/tv/{id}/{season}/{episode}", 2, 12, "4K", "4K VIP CDN", true, true, true, true),
        StreamServer("SpencerDevs Anime", "https://spencerdevs.xyz/tv/{id}/{season}/{episode}", 2, 13, "1080p", "CLEAN UI", true, true, true, true),
        StreamServer("VidSrc.tw Anime", "https://vidsrc.tw/embed/tv/{id}/{season}/{episode}", 2, 14, "1080p", "VIP HLS", true, true, true, true),
        StreamServer("VidSrc.io Anime", "https://vidsrc.io/embed/tv/{id}/{season}/{episode}", 2, 15, "1080p", "MULTI-HOST", true, true, true, true),
        StreamServer("VidSrc.pm Anime", "https://vidsrc.pm/embed/tv/{id}/{season}/{episode}", 2, 16, "1080p", "VIDFLIX HD", true, true, true, true),
        StreamServer("VidRock Anime", "https://vidrock.net/tv/{id}/{season}/{episode}", 2, 17, "1080p", "FAST CDN", true, true, true, true),
        StreamServer("NontonGo Anime", "https://www.nontongo.win/embed/tv/{id}/{season}/{episode}", 3, 18, "1080p", "GLOBAL CDN", false, true, true, true),
        StreamServer("AnyEmbed Anime", "https://anyembed.xyz/embed/tmdb-tv-{id}/{season}/{episode}", 3, 19, "1080p", "FAST HD", true, false, true, true),
        StreamServer("VidSrc.to Anime", "https://vidsrc.to/embed/tv/{id}/{season}/{episode}", 3, 20, "1080p", "SUB/DUB HD", false, true, true, true),
        StreamServer("AutoEmbed Anime", "https://autoembed.me/tv/tmdb/{id}-{season}-{episode}", 3, 21, "1080p", "MIRROR", false, false, true, true),
        StreamServer("2Embed Anime", "https://www.2embed.cc/embedtv/{id}&s={season}&e={episode}", 3, 22, "1080p", "BACKUP", false, false, true, true)
    )

    /**
     * Built-in list for the HENTAI type. Most templates put {anilist_id} in the id slot and fix
     * the season at 1. buildStreamURL fills {anilist_id} with the AniList id, or with media.id
     * when there is none.
     */
    val hentaiServers: List<StreamServer> = listOf(
        StreamServer("VidNest AnimePahe", "https://vidnest.fun/animepahe/{anilist_id}/{episode}/{mode}", 1, 1, "1080p", "UNCENSORED 1080p", true, true, true, true),
        StreamServer("VidNest Direct", "https://vidnest.fun/anime/{anilist_id}/{episode}/{mode}", 1, 2, "1080p", "DIRECT HLS", true, true, true, true),
        StreamServer("VidLink Anime 4K", "https://vidlink.pro/anime/{mal_id}/{episode}/{mode}?fallback=true&primaryColor=FFFFFF&autoplay=true", 1, 3, "4K", "4K · AUTO-FALLBACK", true, true, true, true),
        StreamServer("CineSrc Adult", "https://cinesrc.st/embed/tv/{anilist_id}?s=1&e={episode}", 1, 4, "1080p", "AD-LIGHT", true, false, true, false),
        StreamServer("VidFast Adult", "https://vidfast.vc/tv/{anilist_id}/1/{episode}?autoPlay=true", 1, 5, "1080p", "FAST HLS", true, true, true, true),
        StreamServer("Videasy Adult", "https://player.videasy.to/tv/{anilist_id}/1/{episode}", 2, 6, "1080p", "FAST CLUSTER", true, false, true, false),
        StreamServer("VidUp Adult", "https://vidup.to/tv/{anilist_id}/1/{episode}", 2, 7, "1080p", "MULTI-SRC", true, false, true, false),
        StreamServer("VidCore Adult", "https://vidcore.io/tv/{anilist_id}/1/{episode}", 2, 8, "1080p", "DIRECT CDN", true, false, true, false),
        StreamServer("VidSrc.sh Adult", "https://vidsrc.sh/embed/tv?tmdb={anilist_id}&season=1&episode={episode}", 2, 9, "1080p", "MULTI-MIRROR", true, false, true, false),
        StreamServer("NontonGo Adult", "https://www.nontongo.win/embed/tv/{anilist_id}/1/{episode}", 2, 10, "1080p", "FAST CDN", false, false, true, false),
        StreamServer("VidZee Adult", "https://player.vidzee.wtf/embed/tv/{anilist_id}/1/{episode}", 3, 11, "1080p", "VIP MIRROR", true, false, true, false),
        StreamServer("AnyEmbed Adult", "https://anyembed.xyz/embed/tmdb-tv-{anilist_id}/1/{episode}", 3, 12, "1080p", "BACKUP CLUSTER", true, false, true, false),
        StreamServer("AutoEmbed Adult", "https://autoembed.me/tv/tmdb/{anilist_id}-1-{episode}", 3, 13, "1080p", "MAL BACKUP", false, false, true, false),
        StreamServer("2Embed Adult", "https://www.2embed.cc/embedtv/{anilist_id}&s=1&e={episode}", 3, 14, "1080p", "GLOBAL CDN", false, false, true, false)
    )

    /**
     * Counts only the four built-in lists, 36 + 36 + 22 + 14 = 108, whatever remote overrides are
     * applied.
     */
    val totalVerifiedMirrorCount: Int get() = movieServers.size + tvServers.size + animeServers.size + hentaiServers.size

    /**
     * Three outcomes. If remote configuration is required but not applied, the list is empty. If
     * it is applied, the merged remote list is returned, even when empty. Otherwise the built-in
     * list for the type is returned.
     */
    fun servers(forContentType: MediaContentType): List<StreamServer> {
        if (requireRemoteConfiguration && !isServerConfigured) {
            return emptyList() // remote configuration required but not applied yet
        }

        // Read before the branch but used only when a remote configuration is applied. Without
        // one, any leftover map entries are ignored.
        val remoteServers = remoteOverridesByCategory[forContentType]
        return if (isServerConfigured) {
            remoteServers ?: emptyList()
        } else {
            // An exhaustive when with no else branch, so adding a content type forces a new
            // built-in list here.
            when (forContentType) {
                MediaContentType.MOVIE -> movieServers
                MediaContentType.TV -> tvServers
                MediaContentType.ANIME -> animeServers
                MediaContentType.HENTAI -> hentaiServers
            }
        }
    }

    /**
     * Alias of [servers].
     */
    fun serversFor(contentType: MediaContentType): List<StreamServer> = servers(contentType)

    /**
     * An empty list acts like resetRemoteProviderOverrides. Otherwise each category is rebuilt
     * from its matching rows and replaces the previous map whole, so categories are never merged
     * across calls. configVersion defaults to 1 and is kept only when something matched.
     */
    fun applyRemoteProviderOverrides(overrides: List<RemoteProviderOverride>, configVersion: Int = 1) {
        if (overrides.isEmpty()) {
            isServerConfigured = false
            activeConfigVersion = null
            remoteOverridesByCategory = emptyMap()
            return
        }

        remoteOverridesByCategory = mapOf(
            MediaContentType.MOVIE to mergeCategory(overrides, "movie", movieServers),
            MediaContentType.TV to mergeCategory(overrides, "tv", tvServers),
            MediaContentType.ANIME to mergeCategory(overrides, "anime", animeServers),
            MediaContentType.HENTAI to mergeCategory(overrides, "hentai", hentaiServers)
        )

        // If every row names an unknown source or category, the map holds four empty lists, yet
        // the engine stays unconfigured and servers() falls back to the built-in lists, unless
        // remote configuration is required.
        isServerConfigured = remoteOverridesByCategory.values.any { it.isNotEmpty() }
        activeConfigVersion = if (isServerConfigured) configVersion else null
    }

    /**
     * Clears the remote state. servers() then returns the built-in lists again, or nothing when
     * requireRemoteConfiguration is set.
     */
    fun resetRemoteProviderOverrides() {
        remoteOverridesByCategory = emptyMap()
        isServerConfigured = false
        activeConfigVersion = null
    }

    /**
     * Turns the rows for one category into servers. Each row is matched to the first built-in
     * asset with the same name, ignoring case. The row's display and priority fields overwrite the
     * asset's, while fields not listed in copy, such as the URL template, stay. Duplicate rows for
     * one source give duplicate entries.
     */
    private fun mergeCategory(
        overrides: List<RemoteProviderOverride>,
        category: String,
        assets: List<StreamServer>
    ): List<StreamServer> {
        val rows = overrides.filter { it.category.equals(category, ignoreCase = true) }
        if (rows.isEmpty()) return emptyList()

        return rows.mapNotNull { remote ->
            val asset = assets.firstOrNull { it.name.equals(remote.sourceName, ignoreCase = true) } ?: return@mapNotNull null
            // A blank displayAlias falls back to the built-in name, so alias matching in
            // resolvePreferredServer and nextFallbackServer still finds the entry.
            asset.copy(
                priority = remote.priority,
                quality = remote.qualityLabel,
                badge = remote.badgeLabel,
                isAdFree = remote.isAdFree,
                isMultiAudio = remote.isMultiAudio,
                supportsSub = remote.supportsSub,
                supportsDub = remote.supportsDub,
                displayAlias = remote.displayAlias.ifBlank { asset.name },
                providerKey = remote.providerKey
            )
        }.sortedBy { it.priority }
    }

    /**
     * Chooses the server to start with. Servers are first narrowed by audio support, with a DUB
     * request needing supportsDub and any other mode needing supportsSub. If none qualify, the
     * whole list is used. A non-blank preferred name is matched against name or displayAlias,
     * ignoring case. Otherwise the server with the lowest priority value wins, and the first one
     * on a tie.
     */
    fun resolvePreferredServer(
        contentType: MediaContentType,
        preferredName: String?,
        audioMode: AudioMode = AudioMode.SUB
    ): StreamServer {
        val list = servers(contentType)
        if (list.isEmpty()) {
            // Reached when remote configuration is required but not applied, or when an applied
            // configuration left this content type empty.
            throw IllegalStateException("CyriNix provider configuration has not been loaded from the backend.")
        }

        val audioFiltered = list.filter { server ->
            if (audioMode == AudioMode.DUB) server.supportsDub else server.supportsSub
        }.ifEmpty { list }

        preferredName?.takeIf { it.isNotBlank() }?.let { preferredUiText ->
            val preferred = audioFiltered.firstOrNull { server ->
                server.name.equals(preferredUiText, ignoreCase = true) ||
                    server.displayAlias.equals(preferredUiText, ignoreCase = true)
            }
            if (preferred != null) return preferred

            // The preferred server is honoured even if it lacks the requested audio mode, because
            // the full list is searched as well. Only an unknown name falls through to the lowest
            // priority in the audio-filtered list.
            return list.firstOrNull { server ->
                server.name.equals(preferredUiText, ignoreCase = true) ||
                    server.displayAlias.equals(preferredUiText, ignoreCase = true)
            } ?: audioFiltered.minByOrNull { it.priority } ?: list.first()
        }

        return audioFiltered.minByOrNull { it.priority } ?: list.first()
    }

    /**
     * Returns the next server after a failure. The name and alias comparisons here are exact and
     * case-sensitive, unlike resolvePreferredServer. Once the list is non-empty the method never
     * throws, but when every server has failed it can return one that already failed.
     */
    fun nextFallbackServer(
        contentType: MediaContentType,
        currentServerName: String,
        failedServers: Set<String> = emptySet()
    ): StreamServer {
        val list = servers(contentType)
        if (list.isEmpty()) {
            throw IllegalStateException("CyriNix provider configuration has not been loaded from the backend.")
        }

        // Matches by name or alias, so callers may pass either form. Entries in failedServers are
        // checked against both forms too.
        val currentIndex = list.indexOfFirst { 
            it.name == currentServerName || it.displayAlias == currentServerName 
        }

        if (currentIndex >= 0) {
            // Walks forward with wrap-around, and the last step lands back on the current server.
            // With three servers and currentIndex 2, it tries indices 0, 1 and then 2, so the
            // current server comes back if it is not itself marked as failed.
            for (step in 1..list.size) {
                val candidate = list[(currentIndex + step) % list.size]
                if (candidate.name !in failedServers && candidate.displayAlias !in failedServers) return candidate
            }
        }

        // Used when the current name is unknown or every candidate in the loop has failed. It
        // picks the first server not marked failed, or else the first server.
        return list.firstOrNull { it.name !in failedServers && it.displayAlias !in failedServers } ?: list.first()
    }

    /**
     * Fills a server's template for one item in five steps: resolve the ids, decide whether the
     * item is a movie, swap anime and hentai templates whose id is missing, rewrite TV paths into
     * movie form, then substitute the placeholders. A dub flag and a resume offset may then be
     * appended as query parameters.
     */
    fun buildStreamURL(
        server: StreamServer,
        media: MediaItem,
        season: Int,
        episode: Int,
        audioMode: AudioMode,
        resumeSeconds: Double = 0.0,
        resolvedAnilistId: Int? = null,
        resolvedMalId: Int? = null,
    ): String {
        val tmdbValue = media.id.toString()
        // The explicit parameters take precedence over the ids stored on the media item.
        val resolvedAni = resolvedAnilistId ?: media.anilistId
        val resolvedMal = resolvedMalId ?: media.malId
        val anilistValue = (resolvedAni ?: media.id).toString()
        // MAL falls back to AniList and then to the TMDB id. With media.id 37854, anilistId 21 and
        // no MAL id anywhere, anilistValue is "21" and malValue is "21". resolvedMal stays null,
        // though, so the anime branch below still swaps out a {mal_id} template.
        val malValue = (resolvedMal ?: resolvedAni ?: media.id).toString()
        // Season and episode are clamped to at least 1, so an episode of 0 or -3 becomes "1" in
        // the URL.
        val seasonValue = maxOf(1, season).toString()
        val episodeValue = maxOf(1, episode).toString()

        // True for an explicit movie type or mediaType "movie". It is also true for an item that
        // has a release date but no first-air date, unless its type is HENTAI or mediaType is
        // "tv". An anime film with only a releaseDate therefore gets movie URLs.
        val isMovie = (media.resolvedContentType == MediaContentType.MOVIE || media.mediaType == "movie") ||
            (media.releaseDate != null && media.firstAirDate == null && media.resolvedContentType != MediaContentType.HENTAI && media.mediaType != "tv")

        var finalTemplate = server.urlTemplate

        // For anime, a template that needs a MAL id nobody supplied becomes a VidLink TMDB
        // template. A template needing a missing AniList id becomes a VidNest TMDB one. The MAL
        // check comes first, and the AniList check runs only when the first condition is false.
        if (media.resolvedContentType == MediaContentType.ANIME) {
            if (finalTemplate.contains("{mal_id}") && resolvedMal == null) {
                finalTemplate = if (isMovie) {
                    "https://vidlink.pro/movie/{id}?primaryColor=FFFFFF&autoplay=true"
                } else {
                    "https://vidlink.pro/tv/{id}/{season}/{episode}?primaryColor=FFFFFF&nextbutton=true&autoplay=true"
                }
            } else if (finalTemplate.contains("{anilist_id}") && resolvedAni == null) {
                finalTemplate = if (isMovie) "https://vidnest.fun/movie/{id}" else "https://vidnest.fun/tv/{id}/{season}/{episode}"
            }
        } else if (media.resolvedContentType == MediaContentType.HENTAI) {
            if (finalTemplate.contains("{mal_id}") && resolvedMal == null) {
                // Built from values already computed, so no placeholders remain. anilistValue may
                // be media.id when no AniList id was found.
                finalTemplate = "https://vidnest.fun/animepahe/$anilistValue/$episodeValue/${audioMode.rawValue}"
            }
        }

        if (isMovie) {
            finalTemplate = finalTemplate
                .replace("/tv/{id}/{season}/{episode}", "/movie/{id}")
                .replace("/embed/tv/{id}/{season}/{episode}", "/embed/movie/{id}")
                .replace("/embed/tv/{id}?s={season}&e={episode}", "/embed/movie/{id}")
                .replace("/embed/tv?tmdb={id}&season={season}&episode={episode}", "/embed/movie?tmdb={id}")
                .replace("/tv/tmdb/{id}-{season}-{episode}", "/movie/tmdb/{id}")
                .replace("type=tv&id={id}&season={season}&episode={episode}", "type=movie&id={id}")
                .replace("/embed/tv/?id={id}&season={season}&episode={episode}", "/embed/movie/?id={id}")
                .replace("{id}&tmdb=1&s={season}&e={episode}", "{id}&tmdb=1")
                .replace("/tv/{id}?s={season}&e={episode}", "/movie/{id}")
                .replace("/embedtv/{id}&s={season}&e={episode}", "/embed/{id}")
                .replace("/embedtv/{id}?s={season}&e={episode}", "/embed/{id}")
                .replace("/tv/{id}-{season}-{episode}", "/movie/{id}")
        }

        var raw = finalTemplate
            .replace("{id}", tmdbValue)
            .replace("{tmdb_id}", tmdbValue)
            .replace("{anilist_id}", anilistValue)
            .replace("{mal_id}", malValue)
            .replace("{season}", seasonValue)
            .replace("{episode}", episodeValue)
            .replace("{mode}", audioMode.rawValue)

        // Adds lang=dub only to URLs containing "embed.su". It uses "&" when the URL already has a
        // query and "?" otherwise.
        if (audioMode == AudioMode.DUB) {
            if (raw.contains("embed.su")) {
                raw = if (raw.contains("?")) "$raw&lang=dub" else "$raw?lang=dub"
            }
        }

        // The resume offset is applied only past 15 seconds and is truncated, so 125.9 becomes
        // 125. Hosts are matched by substring, only the first matching branch appends, and other
        // hosts get no offset.
        if (resumeSeconds > 15.0) {
            val startInt = resumeSeconds.toInt()
            val separator = if (raw.contains("?")) "&" else "?"
            when {
                raw.contains("vidlink.pro") -> raw += "${separator}startAt=$startInt"
                raw.contains("videasy.net") -> raw += "${separator}progress=$startInt"
                raw.contains("vidfast.pro") || raw.contains("cinesrc.st") -> raw += "${separator}start=$startInt"
            }
        }

        return raw
    }

    fun isDirectNativeStreamUrl(url: String): Boolean {
        val lowered = url.lowercase()
        return lowered.endsWith(".m3u8") || lowered.contains(".m3u8?") ||
            lowered.endsWith(".mp4") || lowered.contains(".mp4?") ||
            lowered.endsWith(".mpd") || lowered.contains(".mpd?")
    }

    /**
     * An estimate, not a measurement: the value depends only on the server name and tier, so one
     * name always gives the same number. The fold keeps the hash non-negative at every step by
     * masking off the sign bit.
     */
    fun estimatedEdgeLatencyMs(server: StreamServer): Int {
        val hashBase = server.name.fold(0) { acc, ch -> (acc * 31 + ch.code) and 0x7fffffff }
        val tierFloor = when (server.tier) {
            1 -> 22
            2 -> 54
            else -> 98
        }
        // The if expression supplies the divisor. Tier 1 gives 22 to 49 ms, tier 2 gives 54 to 98
        // ms, and any other tier gives 98 to 142 ms.
        val jitter = hashBase % if (server.tier == 1) 28 else 45
        return tierFloor + jitter
    }
}
