/*
 * Result of validating a finished download: success, or failure with its error.
 */
package download

sealed class ValidationResult {
    object Success : ValidationResult()
    data class Failure (val error: Throwable) : ValidationResult()
}
