/*
 * Config variant that wraps a single AdPod for callers that take ConfigBase.
 */
package unnamed;

public final class ConfigHolder extends ConfigBase {
    public final AdPod config;

    public ConfigHolder(AdPod config) {
        this.config = config;
    }
}
