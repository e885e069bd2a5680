/*
 * Bridge message that wraps a single Event command, such as an OpenCommand or an ExpandCommand.
 */
package net.almenex.renderer.internal;

public final class CommandMessage extends AbstractBridgeHandler {
    public final Event command;

    public CommandMessage(Event command) {
        this.command = command;
    }
}
