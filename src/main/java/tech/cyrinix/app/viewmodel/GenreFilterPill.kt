/*
 * Holds the fixed genre chip lists for the movie and TV catalog filters, each chip pairing a label
 * with its TMDB genre id.
 */
package tech.cyrinix.app.viewmodel

/** A genre filter chip with its TMDB genre id; a null id stands for all genres. */
data class GenreFilterPill(val id: String?, val label: String) {
    companion object {
        /**
         * Each list starts with the null-id "All" chip, so index 0 means no genre filter.
         */
        val moviePills: List<GenreFilterPill> = listOf(
            GenreFilterPill(null, "All"),
            GenreFilterPill("28", "Action"),
            GenreFilterPill("878", "Sci-Fi"),
            GenreFilterPill("12", "Adventure"),
            GenreFilterPill("53", "Thriller"),
            GenreFilterPill("35", "Comedy"),
            GenreFilterPill("18", "Drama"),
            GenreFilterPill("27", "Horror")
        )
        /**
         * The TV ids differ from the movie ones for similar labels, so use the list that matches
         * the media type. For example, Action is 10759 here but 28 in moviePills.
         */
        val tvPills: List<GenreFilterPill> = listOf(
            GenreFilterPill(null, "All"),
            GenreFilterPill("18", "Drama"),
            GenreFilterPill("10765", "Sci-Fi & Fantasy"),
            GenreFilterPill("10759", "Action"),
            GenreFilterPill("80", "Crime"),
            GenreFilterPill("9648", "Mystery"),
            GenreFilterPill("35", "Comedy")
        )
    }
}
