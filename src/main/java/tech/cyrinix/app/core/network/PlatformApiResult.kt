/*
 * Represents an API outcome as either typed Success data or a categorized Failure.
 */
package tech.cyrinix.app.core.network

sealed class PlatformApiResult<out T> {

    data class Success<T>(
        val data: T,
        val httpStatus: Int = 200,
    ) : PlatformApiResult<T>()

    /**
     * Because Failure extends PlatformApiResult<Nothing> and T is covariant, one Failure fits any
     * result type.
     */
    data class Failure(
        val category: PlatformFailureCategory,
        val httpStatus: Int? = null,
        val errorCode: String? = null,
        val message: String,
    ) : PlatformApiResult<Nothing>()
}
