/*
 * Pairs a non-null bearer token with its user profile.
 */
package tech.cyrinix.app.core.network

data class PlatformAuthSessionResult(
    val bearerToken: String,
    val profile: PlatformUserProfile,
)
