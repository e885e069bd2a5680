/*
 * Looks up an integer param with two fallbacks: first the given map, then the shared
 * DefaultPlayerConfig map, then 0.
 */
package net.almenex.renderer.internal;

import java.util.Map;

/**
 * Reads integer params that may be given either as numbers or as numeric strings.
 */
public abstract class IntParamReader {

    /**
     * Returns the param for {@code key} from {@code params}, falling back to the defaults when it is
     * missing or unparsable, and to 0 when neither yields a number.
     */
    public static final int readIntParam(String key, Map params) {
        Object value = params.get(key);
        Double number;
        // Numbers and numeric strings are both read as double, so "320.7" and 320.7 both become
        // 320 after the final cast. Any other type, such as a Boolean, counts as missing.
        if (value instanceof Number) {
            number = ((Number) value).doubleValue();
        } else if (value instanceof String) {
            number = DoubleParser.parseDoubleOrNull((String) value);
        } else {
            number = null;
        }
        if (number == null) {
            Object fallback = ((Map) DefaultPlayerConfig.defaultsLazy.getValue()).get(key);
            if (fallback instanceof Number) {
                number = ((Number) fallback).doubleValue();
            } else if (fallback instanceof String) {
                number = DoubleParser.parseDoubleOrNull((String) fallback);
            } else {
                number = null;
            }
        }
        if (number != null) {
            // The cast truncates toward zero, so -2.9 gives -2. Values beyond the int range clamp
            // to Integer.MIN_VALUE or Integer.MAX_VALUE, and NaN gives 0.
            return (int) number.doubleValue();
        }
        return 0;
    }
}
