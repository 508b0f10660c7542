/*
 * Result of backend URL validation: normalized URL, host and an optional error.
 */
package tech.cyrinix.app.core.network

data class BackendUrlValidationResult(
    val isValid: Boolean,
    val normalizedUrl: String,
    val host: String,
    val errorMessage: String? = null
)
