/*
 * Bridge message that carries a String value and a boolean enabled flag. The constructor takes
 * value before enabled.
 */
package net.almenex.renderer.internal;

public final class ResultMessage extends AbstractBridgeHandler {
    public final boolean enabled;

    public final String value;

    public ResultMessage(String value, boolean enabled) {
        this.enabled = enabled;
        this.value = value;
    }
}
