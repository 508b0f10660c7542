/*
 * Serializable name, email and password used for signing up.
 */
package tech.cyrinix.app.core.network

import kotlinx.serialization.Serializable

@Serializable
internal data class AuthSignUpPayload(
    val name: String,
    val email: String,
    val password: String,
)
