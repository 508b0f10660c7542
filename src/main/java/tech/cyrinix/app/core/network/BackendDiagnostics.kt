/*
 * Groups backend reachability, error details and app version state into one immutable value; a
 * changed state is a new instance, for example one made with the generated copy.
 */
package tech.cyrinix.app.core.network

/**
 * Defaults mean never checked: zero timestamp, zero attempts, null status and errors.
 */
data class BackendDiagnostics(
    val configuredHost: String = "unconfigured",
    val configuredUrl: String = "",
    val httpStatusCode: Int? = null,
    val errorCode: String? = null,
    val errorMessage: String? = null,
    val lastCheckedEpochMs: Long = 0,
    val apiVersion: String? = null,
    val databaseLatencyMs: Int? = null,
    val attemptCount: Int = 0,
    val supportEmail: String = "support@mediaapp.example",
    val statusUrl: String = "https://api.mediaapp.example/api/v1/health/ready",
    val maintenanceMessage: String? = null,
    val releaseNotes: String? = null,
    val updateDownloadUrl: String? = null,
    val minRequiredVersion: String? = null,
    val latestVersion: String? = null,
    val currentVersion: String = "4.0.0"
)
