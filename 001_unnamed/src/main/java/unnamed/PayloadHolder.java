/*
 * Immutable holder that carries one MraidBridge reference between callers.
 */
package unnamed;

public final class PayloadHolder {
    public final MraidBridge payload;

    public PayloadHolder(MraidBridge payload) {
        this.payload = payload;
    }
}
