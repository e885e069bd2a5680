/*
 * Runs an OkHttp request up to the policy's attempt count. It retries on retryable status codes
 * and on I/O failures other than interruptions. executeWithRetry drives the loop and calls
 * waitBeforeRetry between attempts. The wait comes from parseRetryAfter when the server sent a
 * numeric Retry-After, and otherwise from the policy kind. The final attempt's response is
 * returned even when its status is retryable, while an I/O failure on that attempt is rethrown
 * once the loop ends.
 */
package net.almenex.renderer.internal

import java.io.IOException
import java.io.InterruptedIOException
import java.util.concurrent.TimeUnit
import kotlin.random.Random
import kotlinx.coroutines.delay
import net.almenex.renderer.logging.MNetLogger
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response

internal object HttpRetry {
/**
 * Executes an HTTP request with retry logic. Uses the provided [retryPolicy].
 *
 * - The same [Request] object is reused for all attempts (OkHttp treats Request as immutable
 *   configuration; creating a new Call from the same Request is safe). We do not recreate the Request.
 * - Responses with status 5xx, 429 or 408 are retried unless the attempt is the last one.
 */
internal suspend fun executeWithRetry(
    client: OkHttpClient,
    request: Request,
    retryPolicy: RetryPolicy,
): Response {
    // Holds the most recent I/O failure so it can be rethrown after every attempt has failed.
    var lastException: IOException? = null
    // No per-call timeout is applied; the call uses the client's own timeouts.
    val deadlineMs: Long? = null
    for (currentAttempt in 0 until retryPolicy.maxAttempts) {
        // With maxAttempts 3, attempts 0, 1 and 2 run and only attempt 2 is last, so its outcome
        // ends the loop without a wait.
        val isLastAttempt = currentAttempt == retryPolicy.maxAttempts - 1
        try {
            val call = client.newCall(request)
            if (deadlineMs != null) {
                call.timeout().timeout(deadlineMs, TimeUnit.MILLISECONDS)
            }
            val response = call.execute()

            val statusCode = response.code
            val shouldRetry = when {
                statusCode in 500..599 -> true
                statusCode == 429 -> true
                statusCode == 408 -> true
                else -> false
            }

            if (!shouldRetry || isLastAttempt) {
                return response
            } else {
                val retryAfterMs = parseRetryAfter(response)
                // The retryable response is discarded, so it is closed to release its connection
                // before the wait and the next call.
                response.close()
                waitBeforeRetry(retryPolicy, currentAttempt, statusCode, retryAfterMs)
            }
        } catch (e: InterruptedIOException) {
            // Timeouts and interruptions are not retried; rethrow immediately.
            throw e
        } catch (e: IOException) {
            lastException = e
            if (!isLastAttempt) {
                // Status code stays null here, so the log reads "after error".
                waitBeforeRetry(retryPolicy, currentAttempt)
            }
        }
    }

    // Single-attempt policies fail without this summary log.
    if (retryPolicy.maxAttempts > 1) {
        MNetLogger.e(
            "HttpRetry",
            "Request failed after ${retryPolicy.maxAttempts} attempts",
        )
    }

    throw lastException!!
}

/**
 * Waits before the next retry attempt using the calculated backoff delay.
 *
 * @param statusCode HTTP status code that triggered the retry (null for IOException)
 * @param retryAfterMs Optional retry delay from a Retry-After response header
 */
internal suspend fun waitBeforeRetry(
    retryPolicy: RetryPolicy,
    currentAttempt: Int,
    statusCode: Int? = null,
    retryAfterMs: Long? = null,
) {
    // Without a Retry-After value: a random 1–2 s backoff, or an immediate retry.
    val delayMs = retryAfterMs ?: when (retryPolicy) {
        is AbstractRetryPolicy -> Random.nextLong(1000L) + 1000L
        else -> 0L
    }
    val reason = if (statusCode != null) "HTTP $statusCode" else "error"
    // currentAttempt + 2 is the 1-based number of the coming attempt: after attempt 0 fails under
    // a 3-attempt policy, the log reads Attempt 2/3.
    MNetLogger.d(
        "HttpRetry",
        "Attempt ${currentAttempt + 2}/${retryPolicy.maxAttempts} after $reason, waiting ${delayMs}ms",
    )
    delay(delayMs)
}

/**
 * Parses the `Retry-After` response header and returns the delay in milliseconds.
 * Returns null if the header is absent or cannot be parsed.
 *
 * The header value is read as a number of seconds; other formats yield null.
 * The delay is capped at 30 seconds.
 */
internal fun parseRetryAfter(response: Response): Long? {
    val headerValue = response.header("Retry-After") ?: return null
    // Only plain integer seconds are accepted; an HTTP-date value fails toLongOrNull and yields
    // null, so the policy delay applies.
    val retryAfterSec = headerValue.toLongOrNull() ?: return null
    // For example, 120 seconds becomes 120000 ms and is capped to 30000 ms, while 5 becomes 5000
    // ms.
    val delayMs = (retryAfterSec * 1000L).coerceAtMost(30000L)
    MNetLogger.d(
        "HttpRetry",
        "Using Retry-After header: ${headerValue}s",
    )
    return delayMs
}
}
