/*
 * Builds the SQLDelight database object for a driver and defines its version-1 schema of four
 * tables. Callers reach both through extension members on the CyriNixSqlDatabase class reference:
 * schema creates the tables, and newInstance wraps a driver in a transacter that exposes the
 * generated queries. create runs four CREATE TABLE statements in turn, and migrate returns without
 * executing anything.
 */
package tech.cyrinix.app.core.database.sql.database

import app.cash.sqldelight.TransacterImpl
import app.cash.sqldelight.db.AfterVersion
import app.cash.sqldelight.db.QueryResult
import app.cash.sqldelight.db.SqlDriver
import app.cash.sqldelight.db.SqlSchema
import kotlin.reflect.KClass
import tech.cyrinix.app.core.database.sql.CyriNixDatabaseQueries
import tech.cyrinix.app.core.database.sql.CyriNixSqlDatabase

/**
 * Private, so instances come only from newInstance below; TransacterImpl supplies transaction
 * handling over the same driver that the queries use.
 */
private class CyriNixSqlDatabaseImpl(
    driver: SqlDriver,
) : TransacterImpl(driver), CyriNixSqlDatabase {
  /**
   * Built once per database object and given the same driver, so query calls go through the
   * connection this transacter manages.
   */
  override val cyriNixDatabaseQueries: CyriNixDatabaseQueries =
      CyriNixDatabaseQueries(driver)

  public object Schema : SqlSchema<QueryResult.Value<Unit>> {
    // Fixed at 1, and migrate below has nothing to run for any pair of versions.
    override val version: Long
      get() = 1

    // Each statement is sent with no cache identifier and zero bound parameters, after trimMargin
    // strips the pipe margins. Media rows store the whole item as JSON text keyed by mediaId, so
    // there is at most one row per title. Search history is keyed by the query string, so a
    // repeated query cannot form a second row.
    override fun create(driver: SqlDriver): QueryResult.Value<Unit> {
      driver.execute(null, """
          |CREATE TABLE WatchlistEntity (
          |    mediaId INTEGER NOT NULL PRIMARY KEY,
          |    mediaJson TEXT NOT NULL,
          |    addedAtEpochMillis INTEGER NOT NULL
          |)
          """.trimMargin(), 0)
      driver.execute(null, """
          |CREATE TABLE ContinueWatchingEntity (
          |    mediaId INTEGER NOT NULL PRIMARY KEY,
          |    mediaJson TEXT NOT NULL,
          |    season INTEGER NOT NULL,
          |    episode INTEGER NOT NULL,
          |    elapsedSeconds REAL NOT NULL,
          |    durationSeconds REAL NOT NULL,
          |    updatedAtEpochMillis INTEGER NOT NULL
          |)
          """.trimMargin(), 0)
      driver.execute(null, """
          |CREATE TABLE SearchHistoryEntity (
          |    query TEXT NOT NULL PRIMARY KEY,
          |    searchedAtEpochMillis INTEGER NOT NULL
          |)
          """.trimMargin(), 0)
      driver.execute(null, """
          |CREATE TABLE UserPreferenceEntity (
          |    prefKey TEXT NOT NULL PRIMARY KEY,
          |    prefValue TEXT NOT NULL
          |)
          """.trimMargin(), 0)
      return QueryResult.Unit
    }

    // Returns at once, without executing SQL or invoking any AfterVersion callback.
    override fun migrate(
      driver: SqlDriver,
      oldVersion: Long,
      newVersion: Long,
      vararg callbacks: AfterVersion,
    ): QueryResult.Value<Unit> = QueryResult.Unit
  }
}

/**
 * Exposes the schema on CyriNixSqlDatabase::class, so callers never need the private
 * implementation class.
 */
internal val KClass<CyriNixSqlDatabase>.schema: SqlSchema<QueryResult.Value<Unit>>
  get() = CyriNixSqlDatabaseImpl.Schema

internal fun KClass<CyriNixSqlDatabase>.newInstance(driver: SqlDriver): CyriNixSqlDatabase =
    CyriNixSqlDatabaseImpl(driver)
