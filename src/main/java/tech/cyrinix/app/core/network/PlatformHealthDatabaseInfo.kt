/*
 * Serializable database health snapshot; absent fields default to disconnected, unmigrated and a
 * null latency.
 */
package tech.cyrinix.app.core.network

import kotlinx.serialization.Serializable

@Serializable
data class PlatformHealthDatabaseInfo(
    val connected: Boolean = false,
    val migrated: Boolean = false,
    val latencyMs: Int? = null,
)
