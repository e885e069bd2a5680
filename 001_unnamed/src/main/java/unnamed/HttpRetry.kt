package unnamed

import kotlinx.coroutines.delay
import net.almenex.renderer.logging.MNetLogger
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import java.io.IOException
import java.io.InterruptedIOException
import java.util.concurrent.TimeUnit
import kotlin.random.Random

internal object HttpRetry {

	/**
	 * Executes [request] in at most 2 attempts, retrying on I/O errors and on HTTP 5xx, 429 and 408
	 * responses. Uses [kotlinx.coroutines.delay] for retry backoff, so the calling coroutine is
	 * suspended — not blocked — during waits.
	 *
	 * An [InterruptedIOException] (including timeouts) is rethrown without retrying.
	 */
	suspend fun execute(
			client: OkHttpClient,
			request: Request,
			policy: RetryPolicyBase
	): Response {
		val timeoutMs: Long? = null
		var lastError: IOException? = null

		for (attempt in 0 until 2) {
			val isLastAttempt = attempt == 1 || attempt == policy.maxRetries - 1

			try {
				val call = client.newCall(request)
				timeoutMs?.let {
					call.timeout().timeout(it, TimeUnit.MILLISECONDS)
				}

				val response = call.execute()

				// 5xx, 429 and 408 are retried; on the last attempt the response is returned for
				// the caller to inspect.
				if ((response.code in 500..599 || response.code == 429 || response.code == 408) && !isLastAttempt) {
					val retryAfterMs = parseRetryAfter(response)
					// Closed before waiting so the connection is not held during the delay.
					response.close()
					delayBeforeRetry(policy, attempt, response.code, retryAfterMs)
					continue
				}

				return response
			} catch (e: InterruptedIOException) {
				throw e
			} catch (e: IOException) {
				lastError = e

				if (!isLastAttempt) {
					delayBeforeRetry(policy, attempt, null, null)
				}
			}
		}

		if (policy.maxRetries > 1) MNetLogger.e("HttpRetry", "Request failed after ${policy.maxRetries} attempts")
		throw lastError!!
	}

	private suspend fun delayBeforeRetry(
			policy: RetryPolicy,
			attempt: Int,
			httpCode: Int?,
			retryAfterMs: Long?
	) {
		// Retry-After wins; otherwise RetryPolicyBase waits 1000–1999 ms at random and
		// ConstantRetryPolicy not at all.
		val delayMs = retryAfterMs
				?: when (policy) {
					is RetryPolicyBase -> Random.nextLong(1000L) + 1000L
					is ConstantRetryPolicy -> 0L
				}
		val label = httpCode?.let { "HTTP $it" } ?: "error"
		// attempt is zero-based, so attempt + 2 is the number of the attempt about to run.
		MNetLogger.d("HttpRetry", "Attempt ${attempt + 2}/${policy.maxRetries} after $label, waiting ${delayMs}ms")
		delay(delayMs)
	}

	/**
	 * Parses the Retry-After header in seconds format (e.g. "60") and returns it in milliseconds,
	 * capped at 30 seconds.
	 */
	private fun parseRetryAfter(response: Response): Long? {
		val header = response.header("Retry-After") ?: return null
		// E.g. "5" gives 5000 ms and "60" is capped to 30000 ms; a non-numeric value such as an
		// HTTP date gives null.
		val ms = header.toLongOrNull()?.times(1000)?.coerceAtMost(30000L) ?: return null
		MNetLogger.d("HttpRetry", "Using Retry-After header: ${header}s")
		return ms
	}
}
