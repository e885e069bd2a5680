/*
 * Static JSON helper that treats a missing key, a JSON null and a blank string alike: each gives
 * null, so callers need test only one case.
 */
package net.almenex.renderer.prebid.internal;

import kotlin.text.StringsKt;

import org.json.JSONObject;

public abstract class JsonStringHelper {

  /**
   * Returns the value of [obj] for [key] when it is a non-null, non-blank string, [null]
   * otherwise.
   */
  public static String optNonBlankString(JSONObject obj, String key) {
    if (obj.isNull(key)) {
      return null;
    }
    String value = obj.optString(key);
    return StringsKt.isBlank(value) ? null : value;
  }
}
