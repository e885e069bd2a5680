// Stand-in for the host app's Prebid Mobile build: only what the renderer plug-in uses.
package net.almenex.adsdk.prebid.mobile.rendering.models.openrtb.bidRequests;

import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONObject;

/** An OpenRTB "ext" object. */
public class Ext {

    private final Map<String, Object> map;

    public Ext(JSONObject ext) {
        Map<String, Object> values = new LinkedHashMap<>();
        Iterator<String> keys = ext.keys();
        while (keys.hasNext()) {
            String key = keys.next();
            values.put(key, ext.opt(key));
        }
        map = Collections.unmodifiableMap(values);
    }

    /**
     * Each top-level key with its value as org.json holds it: JSONObject, JSONArray, String,
     * Number, Boolean or JSONObject.NULL.
     */
    public Map<String, Object> getMap() {
        return map;
    }
}
