/*
 * Holds one watchlist row; the default selectAllWatchlist mapper builds these.
 */
package tech.cyrinix.app.core.database.sql

public data class WatchlistEntity(
  public val mediaId: Long,
  public val mediaJson: String,
  public val addedAtEpochMillis: Long,
)
