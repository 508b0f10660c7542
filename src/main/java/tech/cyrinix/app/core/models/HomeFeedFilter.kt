/*
 * Lists the home feed filters, each paired with a rawValue string; TV's is "Series".
 */
package tech.cyrinix.app.core.models

import kotlinx.serialization.Serializable

@Serializable
enum class HomeFeedFilter(val rawValue: String) {
    ALL("All"),
    MOVIES("Movies"),
    TV("Series"),
    ANIME("Anime"),
    CRITICS("Acclaimed"),
}
