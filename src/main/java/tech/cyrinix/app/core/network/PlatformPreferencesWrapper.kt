/*
 * Wraps optional user preferences; a missing key decodes as null.
 */
package tech.cyrinix.app.core.network

import kotlinx.serialization.Serializable

@Serializable
data class PlatformPreferencesWrapper(
    val preferences: SyncUserPreferencesPayload? = null
)
