/*
 * Holds one preference row, a key and its string value.
 */
package tech.cyrinix.app.core.database.sql

public data class UserPreferenceEntity(
  public val prefKey: String,
  public val prefValue: String,
)
