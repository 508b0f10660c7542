/*
 * Holds support contact details and public links that the app can show or open.
 */
package tech.cyrinix.app.core.network

import kotlinx.serialization.Serializable

/**
 * Every field has a built-in default, so decoding a payload that omits some keys fills those keys
 * from the defaults instead of failing.
 */
@Serializable
data class PlatformSupportInfo(
    val email: String = "support@media-portal.example",
    val statusUrl: String = "https://api.media-portal.example/api/v1/health/ready",
    val websiteUrl: String = "https://media-portal.example",
    val privacyUrl: String = "https://media-portal.example/privacy",
    val termsUrl: String = "https://media-portal.example/terms",
    val docsUrl: String = "https://media-portal.example/docs",
)
