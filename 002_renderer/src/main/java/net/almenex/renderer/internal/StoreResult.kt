/*
 * Outcome of firing a beacon: OK when sent, DISCARD when it must not be retried, PERSIST when it
 * is kept on disk to be retried later.
 */
package net.almenex.renderer.internal

enum class StoreResult {
    OK,
    DISCARD,
    PERSIST,
}
