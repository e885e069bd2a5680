/*
 * Ad event subtype that carries a single PlayerCommand value.
 */
package unnamed

class CommandEvent(
    val command: PlayerCommand,
) : AdEvent()
