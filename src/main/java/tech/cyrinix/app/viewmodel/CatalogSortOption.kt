package tech.cyrinix.app.viewmodel

/** Sort options for the catalog grids, with the matching TMDB `sort_by` value. */
enum class CatalogSortOption(val label: String, val tmdbSortBy: String) {
    /**
     * label is what users see; tmdbSortBy goes into each catalog request's sortBy.
     */
    POPULAR("Popular", "popularity.desc"),
    TOP_RATED("Top Rated", "vote_average.desc")
}
