/*
 * Row pairing one search query with the epoch-millisecond time it was searched.
 */
package tech.cyrinix.app.core.database.sql

data class SearchHistoryEntity(
    val query: String,
    val searchedAtEpochMillis: Long,
)
