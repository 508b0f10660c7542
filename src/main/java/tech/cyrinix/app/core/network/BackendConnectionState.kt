/*
 * Lists backend connection stages, each pairing a string form in wireName with a flag that marks
 * terminal errors.
 */
package tech.cyrinix.app.core.network

enum class BackendConnectionState(
    val wireName: String,
    val isTerminalError: Boolean,
) {
    INITIALIZING_CONNECTION("InitializingConnection", false),
    CHECKING_SERVER_AVAILABILITY("CheckingServerAvailability", false),
    LOADING_CONFIGURATION("LoadingConfiguration", false),
    CONNECTED_AND_READY("ConnectedAndReady", false),
    /**
     * The four constants above are non-error stages; this one and every later constant set
     * isTerminalError to true.
     */
    CONNECTION_TIMED_OUT("ConnectionTimedOut", true),
    SERVER_UNAVAILABLE("ServerUnavailable", true),
    INVALID_OR_INCOMPATIBLE_RESPONSE("InvalidOrIncompatibleResponse", true),
    AUTHENTICATION_EXPIRED("AuthenticationExpired", true),
    MAINTENANCE_MODE("MaintenanceMode", true),
    UPDATE_REQUIRED("UpdateRequired", true),
}
