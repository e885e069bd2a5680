package unnamed

/**
 * Successful response.
 * @property body Raw response body.
 * @property responseBytes Size of the response in bytes.
 * @property elapsedMs Elapsed time in ms.
 */
internal data class SuccessResult(
    val body: String,
    val responseBytes: Int,
    val elapsedMs: Long,
) : RenderError() {
    /**
     * Prints as Success(...) rather than the class name, and includes the whole body.
     */
    override fun toString(): String =
        "Success(body=$body, responseBytes=$responseBytes, elapsedMs=$elapsedMs)"
}
