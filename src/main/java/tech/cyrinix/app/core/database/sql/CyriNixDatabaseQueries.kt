/*
 * Wraps the app's SQL statements for the watchlist, the continue-watching list, search history and
 * user preferences as typed Kotlin functions over a SqlDriver. Read functions return SQLDelight
 * Query objects that turn each cursor row into a value through a mapper lambda; the overloads
 * without a lambda build the row data classes. Each read is tied to the table it reads, so
 * listeners on that table can be told of changes. Every write runs its statement on the driver and
 * then calls notifyQueries with the same table name; live queries on that table re-run only
 * because of that second step.
 */
package tech.cyrinix.app.core.database.sql

import app.cash.sqldelight.Query
import app.cash.sqldelight.TransacterImpl
import app.cash.sqldelight.db.QueryResult
import app.cash.sqldelight.db.SqlCursor
import app.cash.sqldelight.db.SqlDriver

/**
 * TransacterImpl supplies notifyQueries and transaction support for the write functions below, all
 * on the one driver.
 */
public class CyriNixDatabaseQueries(
  driver: SqlDriver,
) : TransacterImpl(driver) {
  /**
   * Columns are read by position in the SELECT's order, so the mapper parameters must stay aligned
   * with the column list. Rows come newest addition first, and a NULL in any column makes its !!
   * throw.
   */
  public fun <T : Any> selectAllWatchlist(mapper: (
    mediaId: Long,
    mediaJson: String,
    addedAtEpochMillis: Long,
  ) -> T): Query<T> = Query(397164282, arrayOf("WatchlistEntity"), driver, "CyriNixDatabase.sq",
      "selectAllWatchlist",
      "SELECT WatchlistEntity.mediaId, WatchlistEntity.mediaJson, WatchlistEntity.addedAtEpochMillis FROM WatchlistEntity ORDER BY addedAtEpochMillis DESC") {
      cursor ->
    mapper(
      cursor.getLong(0)!!,
      cursor.getString(1)!!,
      cursor.getLong(2)!!
    )
  }

  public fun selectAllWatchlist(): Query<WatchlistEntity> = selectAllWatchlist { mediaId,
      mediaJson, addedAtEpochMillis ->
    WatchlistEntity(
      mediaId,
      mediaJson,
      addedAtEpochMillis
    )
  }

  /**
   * Returns at most 20 rows, most recently updated first; with 30 saved entries, the 10 oldest are
   * left out. Positions 4 and 5 are read as doubles to match the elapsed and duration parameters.
   */
  public fun <T : Any> selectAllContinueWatching(mapper: (
    mediaId: Long,
    mediaJson: String,
    season: Long,
    episode: Long,
    elapsedSeconds: Double,
    durationSeconds: Double,
    updatedAtEpochMillis: Long,
  ) -> T): Query<T> = Query(-1691237171, arrayOf("ContinueWatchingEntity"), driver,
      "CyriNixDatabase.sq", "selectAllContinueWatching",
      "SELECT ContinueWatchingEntity.mediaId, ContinueWatchingEntity.mediaJson, ContinueWatchingEntity.season, ContinueWatchingEntity.episode, ContinueWatchingEntity.elapsedSeconds, ContinueWatchingEntity.durationSeconds, ContinueWatchingEntity.updatedAtEpochMillis FROM ContinueWatchingEntity ORDER BY updatedAtEpochMillis DESC LIMIT 20")
      {
      cursor ->
    mapper(
      cursor.getLong(0)!!,
      cursor.getString(1)!!,
      cursor.getLong(2)!!,
      cursor.getLong(3)!!,
      cursor.getDouble(4)!!,
      cursor.getDouble(5)!!,
      cursor.getLong(6)!!
    )
  }

  public fun selectAllContinueWatching(): Query<ContinueWatchingEntity> =
      selectAllContinueWatching { mediaId, mediaJson, season, episode, elapsedSeconds,
      durationSeconds, updatedAtEpochMillis ->
    ContinueWatchingEntity(
      mediaId,
      mediaJson,
      season,
      episode,
      elapsedSeconds,
      durationSeconds,
      updatedAtEpochMillis
    )
  }

  /**
   * Yields only the query text of the 12 newest searches, newest first.
   */
  public fun selectRecentSearches(): Query<String> = Query(1873277439, arrayOf("SearchHistoryEntity"),
      driver, "CyriNixDatabase.sq", "selectRecentSearches",
      "SELECT query FROM SearchHistoryEntity ORDER BY searchedAtEpochMillis DESC LIMIT 12") {
      cursor ->
    cursor.getString(0)!!
  }

  /**
   * Uses the query class at the end of this file because the statement binds a parameter. A key
   * with no stored value yields zero rows rather than failing here.
   */
  public fun getPreference(prefKey: String): Query<String> = GetPreferenceQuery(prefKey) { cursor ->
    cursor.getString(0)!!
  }

  public fun upsertWatchlist(
    mediaId: Long?,
    mediaJson: String,
    addedAtEpochMillis: Long,
  ) {
    // INSERT OR REPLACE removes any row that clashes on a unique or primary key and then inserts
    // the new one, so writing an existing key overwrites it instead of failing.
    driver.execute(168184876, """
        |INSERT OR REPLACE INTO WatchlistEntity(mediaId, mediaJson, addedAtEpochMillis)
        |VALUES (?, ?, ?)
        """.trimMargin(), 3) {
          bindLong(0, mediaId)
          bindString(1, mediaJson)
          bindLong(2, addedAtEpochMillis)
        }
    // Tells listeners on WatchlistEntity to re-run, so live selectAllWatchlist queries pick up the
    // change; it runs after the statement so they read the new state.
    notifyQueries(168184876) { emit ->
      emit("WatchlistEntity")
    }
  }

  public fun deleteWatchlistById(mediaId: Long) {
    driver.execute(-251010270, """DELETE FROM WatchlistEntity WHERE mediaId = ?""", 1) {
          bindLong(0, mediaId)
        }
    notifyQueries(-251010270) { emit ->
      emit("WatchlistEntity")
    }
  }

  public fun upsertContinueWatching(
    mediaId: Long?,
    mediaJson: String,
    season: Long,
    episode: Long,
    elapsedSeconds: Double,
    durationSeconds: Double,
    updatedAtEpochMillis: Long,
  ) {
    // Bind indexes 0 to 6 follow the column order in the statement; changing one side without the
    // other writes values into the wrong columns.
    driver.execute(-388375717, """
        |INSERT OR REPLACE INTO ContinueWatchingEntity(mediaId, mediaJson, season, episode, elapsedSeconds, durationSeconds, updatedAtEpochMillis)
        |VALUES (?, ?, ?, ?, ?, ?, ?)
        """.trimMargin(), 7) {
          bindLong(0, mediaId)
          bindString(1, mediaJson)
          bindLong(2, season)
          bindLong(3, episode)
          bindDouble(4, elapsedSeconds)
          bindDouble(5, durationSeconds)
          bindLong(6, updatedAtEpochMillis)
        }
    notifyQueries(-388375717) { emit ->
      emit("ContinueWatchingEntity")
    }
  }

  public fun deleteContinueWatchingById(mediaId: Long) {
    driver.execute(-2044797879,
        """DELETE FROM ContinueWatchingEntity WHERE mediaId = ?""", 1) {
          bindLong(0, mediaId)
        }
    notifyQueries(-2044797879) { emit ->
      emit("ContinueWatchingEntity")
    }
  }

  public fun upsertSearchQuery(query: String, searchedAtEpochMillis: Long) {
    driver.execute(598756991, """
        |INSERT OR REPLACE INTO SearchHistoryEntity(query, searchedAtEpochMillis)
        |VALUES (?, ?)
        """.trimMargin(), 2) {
          bindString(0, query)
          bindLong(1, searchedAtEpochMillis)
        }
    notifyQueries(598756991) { emit ->
      emit("SearchHistoryEntity")
    }
  }

  public fun clearSearchHistory() {
    // The statement has no placeholders, so no binder is passed; it removes every search row at
    // once.
    driver.execute(342538001, """DELETE FROM SearchHistoryEntity""", 0)
    notifyQueries(342538001) { emit ->
      emit("SearchHistoryEntity")
    }
  }

  public fun setPreference(prefKey: String, prefValue: String) {
    driver.execute(-927235829, """
        |INSERT OR REPLACE INTO UserPreferenceEntity(prefKey, prefValue)
        |VALUES (?, ?)
        """.trimMargin(), 2) {
          bindString(0, prefKey)
          bindString(1, prefValue)
        }
    // Preference writes notify the whole table, so every getPreference query re-runs even when a
    // different key changed.
    notifyQueries(-927235829) { emit ->
      emit("UserPreferenceEntity")
    }
  }

  public fun deletePreference(prefKey: String) {
    driver.execute(-1418347713, """DELETE FROM UserPreferenceEntity WHERE prefKey = ?""", 1) {
          bindString(0, prefKey)
        }
    notifyQueries(-1418347713) { emit ->
      emit("UserPreferenceEntity")
    }
  }

  private inner class GetPreferenceQuery<out T : Any>(
    public val prefKey: String,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    /**
     * Listens on the whole table rather than on one key, matching the table-wide notifications
     * sent by setPreference and deletePreference.
     */
    override fun addListener(listener: Listener) {
      driver.addListener("UserPreferenceEntity", listener = listener)
    }

    override fun removeListener(listener: Listener) {
      driver.removeListener("UserPreferenceEntity", listener = listener)
    }

    /**
     * Each execution runs the lookup again with this instance's prefKey bound to the single
     * placeholder.
     */
    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(-1701367041,
        """SELECT prefValue FROM UserPreferenceEntity WHERE prefKey = ?""", mapper, 1) {
          bindString(0, prefKey)
        }

    override fun toString(): String = "CyriNixDatabase.sq:getPreference"
  }
}
