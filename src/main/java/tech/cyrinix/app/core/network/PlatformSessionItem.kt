package tech.cyrinix.app.core.network

import kotlinx.serialization.Serializable

/**
 * One active sign-in session; its id is what a single revocation names.
 */
@Serializable
data class PlatformSessionItem(
    val id: String = "",
)
