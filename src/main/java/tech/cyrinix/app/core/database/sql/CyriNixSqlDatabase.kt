/*
 * Declares the database entry point: a Transacter that exposes the query holder. Its companion
 * supplies the schema and builds an instance from a SqlDriver through the imported schema and
 * newInstance extensions.
 */
package tech.cyrinix.app.core.database.sql

import app.cash.sqldelight.Transacter
import app.cash.sqldelight.db.QueryResult
import app.cash.sqldelight.db.SqlDriver
import app.cash.sqldelight.db.SqlSchema
import tech.cyrinix.app.core.database.sql.database.newInstance
import tech.cyrinix.app.core.database.sql.database.schema

public interface CyriNixSqlDatabase : Transacter {
  public val cyriNixDatabaseQueries: CyriNixDatabaseQueries

  public companion object {
    public val Schema: SqlSchema<QueryResult.Value<Unit>>
      get() = CyriNixSqlDatabase::class.schema

    public operator fun invoke(driver: SqlDriver): CyriNixSqlDatabase =
        CyriNixSqlDatabase::class.newInstance(driver)
  }
}
