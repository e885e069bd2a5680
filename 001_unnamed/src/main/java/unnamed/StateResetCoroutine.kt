package unnamed

import kotlinx.coroutines.sync.withLock

internal class StateResetCoroutine(private val owner: AdvertisingIdConsentGate) {
  /** Clears the loaded user id state under the load lock. */
  internal suspend fun reset(): Unit = owner.loadLock.withLock {
    // Both fields are cleared under loadLock, so a load holding the lock never sees only one of
    // them cleared.
    owner.userIdLoaded = false
    owner.cachedUserId = null
  }
}
