/*
 * Six fixed categories for sorting failures, from configuration errors to invalid responses.
 */
package tech.cyrinix.app.core.network

enum class PlatformFailureCategory {
    CONFIGURATION_ERROR,
    TIMEOUT,
    NETWORK_UNAVAILABLE,
    UNAUTHORIZED,
    SERVER_ERROR,
    INVALID_RESPONSE,
}
