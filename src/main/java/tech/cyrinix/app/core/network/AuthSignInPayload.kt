/*
 * Serializable email and password pair used for signing in.
 */
package tech.cyrinix.app.core.network

import kotlinx.serialization.Serializable

@Serializable
internal data class AuthSignInPayload(
    val email: String,
    val password: String,
)
