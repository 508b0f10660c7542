package tech.cyrinix.app.viewmodel

import tech.cyrinix.app.core.models.MediaItem

/** Fetches the hero's logo and then its trailer key, caching each one that is found. */
internal suspend fun CyriNixAppViewModel.loadHeroExtras(hero: MediaItem) {
    // A missing logo doesn't stop the trailer lookup; a null leaves earlier cached entries
    // unchanged.
    val logo = networkService.fetchLogoURL(hero)
    if (logo != null) _heroLogos.value = _heroLogos.value + (hero.id to logo)
    val trailerKey = networkService.fetchPrimaryTrailerKey(hero)
    if (trailerKey != null) _heroTrailers.value = _heroTrailers.value + (hero.id to trailerKey)
}
