/*
 * Turns the renderer configuration JSON into a RendererConfig in one pass. Each top-level section
 * is read on its own with lenient org.json opt accessors, so a missing or wrongly typed section
 * falls back to an empty map, an empty list, null or a fixed default. Template overrides from the
 * customer section, from each bidder adapter and from each crid entry all go through
 * parseTemplates. The top-level templates array gets the fuller Template parse. Only a few
 * calls use strict getters and can throw JSONException.
 */
package net.almenex.renderer.internal;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kotlin.collections.CollectionsKt;
import kotlin.collections.MapsKt;
import kotlin.text.StringsKt;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Parses the renderer configuration JSON.
 */
public abstract class ConfigParser {

    public static final RendererConfig parseConfig(JSONObject json) throws JSONException {
        JSONObject customer = json.optJSONObject("customer");
        // Without a customer object the kill switch is off, just as when the key is absent.
        boolean killSwitch = customer != null ? customer.optBoolean("kill_switch", false) : false;

        String loggingEndpoint = json.optString("logging_endpoint", "");
        // Blank endpoints, including the empty default for a missing key, become null, so an empty
        // or whitespace endpoint and a missing one look the same.
        if (StringsKt.isBlank(loggingEndpoint)) {
            loggingEndpoint = null;
        }

        JSONObject logsJson = json.optJSONObject("logs");
        Map logs;
        if (logsJson == null) {
            logs = MapsKt.emptyMap();
        } else {
            Map<String, LogConfig> parsedLogs = new LinkedHashMap<>();
            Iterator<String> logKeys = logsJson.keys();
            while (logKeys.hasNext()) {
                String logKey = logKeys.next();
                JSONObject logJson = logsJson.optJSONObject(logKey);
                // Entries whose value is not a JSON object are skipped instead of failing the
                // parse.
                if (logJson == null) {
                    continue;
                }
                JSONObject extrasJson = logJson.optJSONObject("extras");
                LinkedHashMap<String, JSONObject> extras;
                if (extrasJson != null) {
                    extras = new LinkedHashMap<>();
                    Iterator<String> extraKeys = extrasJson.keys();
                    while (extraKeys.hasNext()) {
                        String extraKey = extraKeys.next();
                        // getJSONObject is strict: an extras value that is not an object throws
                        // JSONException and aborts the whole parse.
                        extras.put(extraKey, extrasJson.getJSONObject(extraKey));
                    }
                } else {
                    extras = null;
                }
                // lper defaults to 1 when it is absent or not numeric. extras stays null when the
                // log has no extras object.
                parsedLogs.put(logKey, new LogConfig(logJson.optInt("lper", 1), extras));
            }
            logs = parsedLogs;
        }

        JSONArray templatesJson = json.optJSONArray("templates");
        List templates;
        if (templatesJson == null) {
            templates = CollectionsKt.emptyList();
        } else {
            List<Template> parsedTemplates = new ArrayList<>();
            int templateCount = templatesJson.length();
            for (int i = 0; i < templateCount; i++) {
                // Elements that are not objects are skipped, so the result can be shorter than the
                // JSON array.
                JSONObject templateJson = templatesJson.optJSONObject(i);
                if (templateJson == null) {
                    continue;
                }
                // optString returns an empty string for a missing key, so id, name, placement and
                // format are never null.
                String id = templateJson.optString("id");
                String name = templateJson.optString("name");
                JSONArray sizesJson = templateJson.optJSONArray("sizes");
                List sizes;
                if (sizesJson == null) {
                    sizes = CollectionsKt.emptyList();
                } else {
                    int sizeCount = sizesJson.length();
                    List<String> parsedSizes = new ArrayList<>(sizeCount);
                    for (int j = 0; j < sizeCount; j++) {
                        // Unlike the opt calls, getString can throw JSONException. Elements that
                        // are not strings are coerced to text.
                        parsedSizes.add(sizesJson.getString(j));
                    }
                    sizes = parsedSizes;
                }
                String placement = templateJson.optString("placement");
                String format = templateJson.optString("format");
                JSONObject controlsJson = templateJson.optJSONObject("controls");
                LinkedHashMap<String, Object> controls = new LinkedHashMap<>();
                if (controlsJson != null) {
                    Iterator<String> controlKeys = controlsJson.keys();
                    while (controlKeys.hasNext()) {
                        String controlKey = controlKeys.next();
                        // Control values are copied as raw JSON values, so nested objects and
                        // arrays stay as JSONObject and JSONArray.
                        controls.put(controlKey, controlsJson.get(controlKey));
                    }
                }
                parsedTemplates.add(new Template(id, name, sizes, placement, format, controls));
            }
            templates = parsedTemplates;
        }

        // A missing customer object and a missing customer templates array both give an empty
        // list.
        List customerTemplates = parseTemplates(customer != null ? customer.optJSONArray("templates") : null);

        JSONArray adaptersJson = json.optJSONArray("bidder_adapters");
        Map bidderTemplates;
        if (adaptersJson == null) {
            bidderTemplates = MapsKt.emptyMap();
        } else {
            Map<String, List<TemplateOverride>> parsedAdapters = new LinkedHashMap<>();
            int adapterCount = adaptersJson.length();
            for (int i = 0; i < adapterCount; i++) {
                JSONObject adapterJson = adaptersJson.optJSONObject(i);
                if (adapterJson != null) {
                    // Adapters are keyed by id. A repeated id replaces the earlier entry, and a
                    // missing id is stored under the empty string.
                    parsedAdapters.put(adapterJson.optString("id"), parseTemplates(adapterJson.optJSONArray("templates")));
                }
            }
            bidderTemplates = parsedAdapters;
        }

        JSONArray cridsJson = json.optJSONArray("crids");
        Map cridTemplates;
        if (cridsJson == null) {
            cridTemplates = MapsKt.emptyMap();
        } else {
            Map<String, List<TemplateOverride>> parsedCrids = new LinkedHashMap<>();
            int cridCount = cridsJson.length();
            for (int i = 0; i < cridCount; i++) {
                JSONObject cridJson = cridsJson.optJSONObject(i);
                if (cridJson != null) {
                    // Crid entries are keyed by their div field, with the same
                    // replace-on-duplicate rule.
                    parsedCrids.put(cridJson.optString("div"), parseTemplates(cridJson.optJSONArray("templates")));
                }
            }
            cridTemplates = parsedCrids;
        }

        JSONObject jsUrlsJson = json.optJSONObject("js_urls");
        JsUrls jsUrls;
        if (jsUrlsJson == null) {
            jsUrls = null;
        } else {
            String adView = jsUrlsJson.optString("ad_view", "");
            // Each blank JS URL becomes null on its own, so JsUrls can hold one URL without the
            // other.
            if (StringsKt.isBlank(adView)) {
                adView = null;
            }
            String landingPage = jsUrlsJson.optString("landing_page", "");
            if (StringsKt.isBlank(landingPage)) {
                landingPage = null;
            }
            jsUrls = new JsUrls(adView, landingPage);
        }

        // Defaults to 1000 ms when the value is absent or not numeric.
        int browserOffsetTimerMs = json.optInt("browser_offset_timer_ms", 1000);
        return new RendererConfig(killSwitch, loggingEndpoint, logs, templates, customerTemplates, bidderTemplates,
                cridTemplates, jsUrls, browserOffsetTimerMs);
    }

    /** Parses a {@code templates} JSON array into a {@link TemplateOverride} list. Null-safe. */
    public static final List parseTemplates(JSONArray templatesJson) throws JSONException {
        // A missing array gives an empty list. Only id and controls are read from each entry,
        // unlike the top-level Template parse.
        if (templatesJson == null) {
            return CollectionsKt.emptyList();
        }
        List<TemplateOverride> overrides = new ArrayList<>();
        int count = templatesJson.length();
        for (int i = 0; i < count; i++) {
            JSONObject templateJson = templatesJson.optJSONObject(i);
            if (templateJson == null) {
                continue;
            }
            String id = templateJson.optString("id");
            JSONObject controlsJson = templateJson.optJSONObject("controls");
            LinkedHashMap<String, Object> controls = new LinkedHashMap<>();
            if (controlsJson != null) {
                Iterator<String> controlKeys = controlsJson.keys();
                while (controlKeys.hasNext()) {
                    String controlKey = controlKeys.next();
                    controls.put(controlKey, controlsJson.get(controlKey));
                }
            }
            overrides.add(new TemplateOverride(id, controls));
        }
        return overrides;
    }
}
