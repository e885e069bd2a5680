/*
 * Stores events as text lines in a single file, so they survive until they are read. Appends and
 * reads share one Mutex, so an append never interleaves with a read-and-delete. Serializing and
 * deserializing are supplied by the caller, and a read consumes the file.
 */
package net.almenex.renderer.internal

import java.io.File
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import net.almenex.renderer.logging.MNetLogger

/**
 * Persistent storage for pending events, one serialized event per line.
 * The file is deleted once its events have been read.
 *
 * Thread-safe: uses a coroutine Mutex to serialize all file I/O.
 */
internal class PendingEventStore<T>(
    private val file: File,
    private val serializer: (T) -> String,
    private val deserializer: (String) -> T?,
) {
    private val mutex = Mutex()

    /**
     * Append an event to the pending events file as a single line.
     *
     * @param event Event to append
     */
    suspend fun append(event: T) =
        mutex.withLock {
            try {
                // Creates missing parent directories on first use.
                file.parentFile?.mkdirs()
                file.appendText(serializer(event) + "\n")
            } catch (e: Exception) {
                MNetLogger.e("PendingEventStore", "Failed to append event to ${file.name}: ${e.message}")
            }
        }

    /**
     * Read all pending events from the file and clear it.
     * After reading, the file is deleted to prevent duplicate delivery.
     *
     * @return List of events deserialized from the file
     */
    @Suppress("UNCHECKED_CAST")
    suspend fun readAll(): List<T> =
        mutex.withLock {
            // An early return inside withLock still releases the lock.
            if (!file.exists()) return emptyList()

            val lines =
                try {
                    file.readLines().filter { it.isNotBlank() }
                } catch (e: Exception) {
                    MNetLogger.e("PendingEventStore", "Failed to read ${file.name}: ${e.message}")
                    return emptyList()
                }

            val events =
                lines.mapNotNull { line ->
                    try {
                        // Lines that throw, and lines the deserializer maps to null, are dropped.
                        // They are gone once the file is deleted below.
                        deserializer(line)
                    } catch (e: Exception) {
                        MNetLogger.d("PendingEventStore", "Skipping corrupt line in ${file.name}: ${e.message}")
                        null
                    }
                }

            if (!file.delete()) {
                MNetLogger.e("PendingEventStore", "Failed to delete ${file.name}, skipping to prevent duplicate delivery")
                return emptyList()
            }

            // An empty list means either no file, an unreadable file, a failed delete or no
            // decodable lines.
            return events
        }
}
