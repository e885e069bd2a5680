/*
 * Reads a loosely typed options map into one InterstitialControls, field by field. Boolean, color,
 * image and position entries are cast directly. Timer entries are type-checked, given a default
 * when they are absent or of the wrong type, and clamped so no delay is negative. The skip offset
 * alone also accepts numeric strings, and it falls back to the shared DefaultPlayerConfig defaults
 * map before settling on zero.
 */
package net.almenex.renderer.internal;

import java.util.Map;

import kotlin.ranges.RangesKt;

/** Parses the backend ad config map into an {@link InterstitialControls}. */
public abstract class AdConfigParser {
    public static InterstitialControls parseOptions(Map options) {
        boolean backButtonEnabled = (Boolean) options.get("back_button_enabled");
        boolean closeAfterFinish = (Boolean) options.get("close_after_finish");
        String adBackgroundColor = (String) options.get("ad_background_color");
        String adBackgroundImage = (String) options.get("ad_background_image");
        int closeButtonIconSize = IntParamReader.readIntParam("close_button_icon_size", options);
        String closePosition = (String) options.get("close_position");
        String skipOffsetKey = "skip_offset_timer_ms";
        Object raw;
        Double parsed;
        // A Number is widened to double and a String goes through parseDoubleOrNull; any other
        // type, including a missing key, leaves parsed null.
        if ((raw = options.get("skip_offset_timer_ms")) instanceof Number) {
            parsed = ((Number) raw).doubleValue();
        } else if (raw instanceof String) {
            parsed = DoubleParser.parseDoubleOrNull((String) raw);
        } else {
            parsed = null;
        }
        // Only when the request gave no usable value is the same key looked up in the defaults
        // map, with the same Number-or-String handling.
        if (parsed == null) {
            Object fallback;
            if ((fallback = ((Map) DefaultPlayerConfig.defaultsLazy.getValue()).get(skipOffsetKey)) instanceof Number) {
                parsed = ((Number) fallback).doubleValue();
            } else if (fallback instanceof String) {
                parsed = DoubleParser.parseDoubleOrNull((String) fallback);
            } else {
                parsed = null;
            }
        }
        // The double is truncated toward zero and then clamped at zero, so "1500.9" gives 1500,
        // -200 gives 0, and a value absent from both maps gives 0.
        long skipOffsetTimerMs = RangesKt.coerceAtLeast(parsed != null ? (long) parsed.doubleValue() : 0L, 0L);

        Object rawSkipTimer = options.get("skip_timer_ms");
        // Unlike the skip offset, a String here is ignored and yields the 3000 ms default; a
        // Number such as 2500.7 is truncated by longValue to 2500.
        long skipTimerMs = rawSkipTimer instanceof Number
                ? RangesKt.coerceAtLeast(((Number) rawSkipTimer).longValue(), 0L)
                : 3000L;

        Object rawSkipLabel = options.get("skip_label");
        String skipLabel = rawSkipLabel instanceof String ? (String) rawSkipLabel : null;
        // A missing or non-String label falls back to a template holding the {remaining}
        // placeholder.
        if (skipLabel == null) {
            skipLabel = "Skip in {remaining}s";
        }

        String skipPosition = (String) options.get("skip_position");
        String skipButtonColor = (String) options.get("skip_button_color");
        String skipTextColor = (String) options.get("skip_text_color");

        Object rawEndCardDisplay = options.get("end_card_display_enabled");
        // Both end card flags default to false unless the entry is an actual Boolean.
        boolean endCardDisplayEnabled = rawEndCardDisplay instanceof Boolean ? (Boolean) rawEndCardDisplay : false;

        Object rawEndCardVideo = options.get("end_card_video_enabled");
        boolean endCardVideoEnabled = rawEndCardVideo instanceof Boolean ? (Boolean) rawEndCardVideo : false;

        Object rawDisplayDelay = options.get("end_card_display_delay_timer_ms");
        // Display delay defaults to 3000 ms, while the close delay and both companion timers
        // default to 0; all four clamp negatives to 0.
        long endCardDisplayDelayTimerMs = rawDisplayDelay instanceof Number
                ? RangesKt.coerceAtLeast(((Number) rawDisplayDelay).longValue(), 0L)
                : 3000L;

        Object rawCloseDelay = options.get("end_card_close_delay_timer_ms");
        long endCardCloseDelayTimerMs = rawCloseDelay instanceof Number
                ? RangesKt.coerceAtLeast(((Number) rawCloseDelay).longValue(), 0L)
                : 0L;

        Object rawCompanionDuration = options.get("companion_duration_timer_ms");
        long companionDurationTimerMs = rawCompanionDuration instanceof Number
                ? RangesKt.coerceAtLeast(((Number) rawCompanionDuration).longValue(), 0L)
                : 0L;

        Object rawCompanionClose = options.get("companion_close_delay_timer_ms");
        long companionCloseDelayTimerMs = rawCompanionClose instanceof Number
                ? RangesKt.coerceAtLeast(((Number) rawCompanionClose).longValue(), 0L)
                : 0L;

        return new InterstitialControls(backButtonEnabled, closeAfterFinish, adBackgroundColor, adBackgroundImage,
                closeButtonIconSize, closePosition, skipOffsetTimerMs, skipTimerMs, skipLabel, skipPosition,
                skipButtonColor, skipTextColor, endCardDisplayEnabled, endCardVideoEnabled,
                endCardDisplayDelayTimerMs, endCardCloseDelayTimerMs, companionDurationTimerMs,
                companionCloseDelayTimerMs);
    }
}
