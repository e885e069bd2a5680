/*
 * Stores events of type T in a file, one serialized line each, and drains them all in one
 * destructive read. A single Mutex guards both appends and reads, so an append cannot land between
 * reading the file and deleting it.
 */
package unnamed

import java.io.File
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import net.almenex.renderer.logging.MNetLogger

class PendingEventStore<T>(
    val file: File,
    val serialize: (T) -> String,
    val deserialize: (String) -> T,
) {

    val mutex = Mutex()

    suspend fun appendEvent(event: T) = mutex.withLock {
        try {
            file.parentFile?.mkdirs()
            // Serialized text that contains a newline is read back as several lines. A failed
            // append is only logged, and that event is lost.
            file.appendText(serialize(event) + "\n")
        } catch (e: Exception) {
            MNetLogger.e(TAG, "Failed to append event to ${file.name}: ${e.message}")
        }
    }

    suspend fun readEvents(): List<T> = mutex.withLock {
        if (!file.exists()) return emptyList()

        val lines = try {
            file.readLines()
        } catch (e: Exception) {
            MNetLogger.e(TAG, "Failed to read ${file.name}: ${e.message}")
            return emptyList()
        }

        val events = lines
            .filter { it.isNotBlank() }
            .mapNotNull { line ->
                try {
                    deserialize(line)
                } catch (e: Exception) {
                    MNetLogger.d(TAG, "Skipping corrupt line in ${file.name}: ${e.message}")
                    null
                }
            }

        // If the delete fails, nothing is returned and the file stays, so its events come back on
        // a later read rather than being delivered twice.
        if (!file.delete()) {
            MNetLogger.e(TAG, "Failed to delete ${file.name}, skipping to prevent duplicate delivery")
            emptyList()
        } else {
            events
        }
    }

    private companion object {
        const val TAG = "PendingEventStore"
    }
}
