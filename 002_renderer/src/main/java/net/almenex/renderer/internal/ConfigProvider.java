/*
 * Abstract source of a configuration map that subclasses supply.
 */
package net.almenex.renderer.internal;

import java.util.Map;

public abstract class ConfigProvider {

    public abstract Map getConfig();

}
