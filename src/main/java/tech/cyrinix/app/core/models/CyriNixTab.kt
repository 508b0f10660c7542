/*
 * Fixed set of serializable tabs, each holding a full label, a short label, and symbol names for
 * its active and inactive states.
 */
package tech.cyrinix.app.core.models

import kotlinx.serialization.Serializable

@Serializable
enum class CyriNixTab(
    val label: String,
    val shortLabel: String,
    val symbolName: String,
    val inactiveSymbolName: String,
) {
    HOME("Home", "Home", "house.fill", "house"),
    MOVIES("Movies", "Movies", "film.fill", "film"),
    /**
     * This is the only tab whose short label differs from its full label.
     */
    TV_SHOWS("TV Shows", "Series", "tv.fill", "tv"),
    ANIME("Anime", "Anime", "sparkles.tv.fill", "sparkles.tv"),
    SEARCH("Search", "Search", "magnifyingglass", "magnifyingglass"),
}
