package tech.cyrinix.app.core.models

/**
 * What the player's list shows under the stream: the episodes of the playing season.
 */
typealias MediaContent = EpisodeItem
