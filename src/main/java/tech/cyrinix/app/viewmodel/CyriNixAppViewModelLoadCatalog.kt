package tech.cyrinix.app.viewmodel

import tech.cyrinix.app.core.models.CyriNixTab

/** Loads page one (on reset) or the next page of the Movies / TV Shows / Anime catalog;
 *  other tabs are ignored. */
internal suspend fun CyriNixAppViewModel.loadCatalog(tab: CyriNixTab, reset: Boolean) {
    when (tab) {
        CyriNixTab.MOVIES -> {
            // If a load is already running for this tab, this call returns at once, so a reset
            // asked for meanwhile is dropped, not queued.
            if (_isMoviesLoading.value) return
            _isMoviesLoading.value = true
            _moviesError.value = null
            // Pages start at 1: reset asks for page 1, otherwise the last loaded page plus one
            // (after page 3, asks for 4).
            val nextPage = if (reset) 1 else _moviesPage.value + 1
            try {
                val items = networkService.fetchMoviesCatalog(
                    genreId = _moviesGenreId.value,
                    sortBy = _moviesSortOrder.value.tmdbSortBy,
                    page = nextPage,
                    reset = reset
                )
                // distinctBy keeps the first copy of each id, so items repeated across pages stay
                // where they first appeared.
                _moviesCatalog.value = if (reset) items else (_moviesCatalog.value + items).distinctBy { it.id }
                // The page advances only on success, so after a failure the next call retries the
                // same page.
                _moviesPage.value = nextPage
                if (reset) prefetchHeroLogos(items.take(4))
            } catch (err: Throwable) {
                _moviesError.value = err.message ?: "Unable to load Movies catalog."
                probeRuntimeBackendHealth()
            } finally {
                // Cleared on every exit path, or this tab would never load again.
                _isMoviesLoading.value = false
            }
        }
        CyriNixTab.TV_SHOWS -> {
            if (_isSeriesLoading.value) return
            _isSeriesLoading.value = true
            _seriesError.value = null
            val nextPage = if (reset) 1 else _seriesPage.value + 1
            try {
                val items = networkService.fetchTVCatalog(
                    genreId = _seriesGenreId.value,
                    sortBy = _seriesSortOrder.value.tmdbSortBy,
                    page = nextPage,
                    reset = reset
                )
                _seriesCatalog.value = if (reset) items else (_seriesCatalog.value + items).distinctBy { it.id }
                _seriesPage.value = nextPage
                if (reset) prefetchHeroLogos(items.take(4))
            } catch (err: Throwable) {
                _seriesError.value = err.message ?: "Unable to load Series catalog."
                probeRuntimeBackendHealth()
            } finally {
                _isSeriesLoading.value = false
            }
        }
        CyriNixTab.ANIME -> {
            if (_isAnimeLoading.value) return
            _isAnimeLoading.value = true
            _animeError.value = null
            val nextPage = if (reset) 1 else _animePage.value + 1
            try {
                val items = networkService.fetchAnimeCatalog(
                    isMovieFilter = _animeIsMovieFilter.value,
                    sortBy = _animeSortOrder.value.tmdbSortBy,
                    page = nextPage,
                    reset = reset
                )
                _animeCatalog.value = if (reset) items else (_animeCatalog.value + items).distinctBy { it.id }
                _animePage.value = nextPage
                if (reset) prefetchHeroLogos(items.take(4))
            } catch (err: Throwable) {
                _animeError.value = err.message ?: "Unable to load Anime catalog."
                probeRuntimeBackendHealth()
            } finally {
                _isAnimeLoading.value = false
            }
        }
        else -> Unit
    }
}
