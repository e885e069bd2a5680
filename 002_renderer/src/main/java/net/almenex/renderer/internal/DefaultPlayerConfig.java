/*
 * Holds the built-in player configuration as an immutable map from snake_case key to default
 * value, created once through a Kotlin lazy. The keys cover the call-to-action, skip, mute,
 * play/pause and close buttons, the progress bar, AdChoices, end cards, companions, pod timing and
 * the render timeout. Colors are hex strings, sizes are plain ints and timers are in milliseconds.
 */
package net.almenex.renderer.internal;

import java.util.Map;

import kotlin.Lazy;
import kotlin.LazyKt;
import kotlin.TuplesKt;
import kotlin.collections.MapsKt;

/**
 * Default player configuration values, keyed by config name.
 */
public abstract class DefaultPlayerConfig {
    // Built lazily on first access.
    public static final Lazy<Map<String, Object>> defaultsLazy = LazyKt.lazy(DefaultPlayerConfig::buildDefaults);

    /**
     * Builds a new map on each direct call, while defaultsLazy calls it only once and keeps that
     * result.
     */
    public static final Map<String, Object> buildDefaults() {
        // Values keep their boxed types, and these differ between similar keys.
        // pod_display_duration, render_timeout_ms and the end card and companion timers are Long,
        // while skip_offset_timer_ms, skip_timer_ms and cta_delay_timer_ms are Integer and
        // max_fill_ratio is Double, so a cast to the wrong type throws ClassCastException. Empty
        // strings mean no background image. The {remaining} token in the skip label is left as
        // plain text here. mapOf keeps insertion order, and for a repeated key the later pair
        // wins.
        return MapsKt.mapOf(
                TuplesKt.to("landing_page_target", "mnet-browser1"),
                TuplesKt.to("cta_enabled", Boolean.TRUE),
                TuplesKt.to("cta_label", "Learn More"),
                TuplesKt.to("cta_click_area", "cta"),
                TuplesKt.to("cta_delay_timer_ms", 0),
                TuplesKt.to("back_button_enabled", Boolean.TRUE),
                TuplesKt.to("audio_state", "default"),
                TuplesKt.to("skip_button_enabled", Boolean.FALSE),
                TuplesKt.to("skip_offset_timer_ms", 3000),
                TuplesKt.to("mute_button_enabled", Boolean.TRUE),
                TuplesKt.to("progress_bar_enabled", Boolean.TRUE),
                TuplesKt.to("ad_background_color", "#FFFFFF"),
                TuplesKt.to("ad_background_image", ""),
                TuplesKt.to("max_fill_ratio", 0.9),
                TuplesKt.to("mute_button_icon_size", 24),
                TuplesKt.to("mute_button_position", "bottom_right"),
                TuplesKt.to("skip_timer_ms", 3000),
                TuplesKt.to("skip_timer_min_video_view_percentage", 0),
                TuplesKt.to("skip_label", "Skip in {remaining}s"),
                TuplesKt.to("skip_text_color", "#FFFFFF"),
                TuplesKt.to("skip_position", "top_right"),
                TuplesKt.to("skip_button_color", "#FFFFFF"),
                TuplesKt.to("pod_display_duration", 6000L),
                TuplesKt.to("pod_endcard_duration", 3000L),
                TuplesKt.to("progress_bar_color", "#FFFFFF"),
                TuplesKt.to("progress_bar_height", 4),
                TuplesKt.to("progress_bar_position", "bottom"),
                TuplesKt.to("play_pause_button_enabled", Boolean.FALSE),
                TuplesKt.to("play_pause_button_icon_size", 24),
                TuplesKt.to("play_pause_button_position", "bottom_center"),
                TuplesKt.to("cta_text_color", "#FFFFFF"),
                TuplesKt.to("cta_background_color", "#000000"),
                TuplesKt.to("cta_background_image", ""),
                TuplesKt.to("cta_position", "bottom"),
                TuplesKt.to("cta_height", 40),
                TuplesKt.to("adchoices_enabled", Boolean.TRUE),
                TuplesKt.to("adchoices_logo", "https://assets.example/__media__/js/AdChoices.png"),
                TuplesKt.to("adchoices_url", "https://optout.aboutads.info/"),
                TuplesKt.to("adchoices_position", "top_right"),
                TuplesKt.to("close_button_icon_size", 24),
                TuplesKt.to("close_position", "top_right"),
                TuplesKt.to("close_after_finish", Boolean.FALSE),
                TuplesKt.to("end_card_video_enabled", Boolean.FALSE),
                TuplesKt.to("end_card_display_enabled", Boolean.FALSE),
                TuplesKt.to("end_card_display_delay_timer_ms", 3000L),
                TuplesKt.to("end_card_close_delay_timer_ms", 0L),
                TuplesKt.to("companion_enabled", Boolean.FALSE),
                TuplesKt.to("companion_duration_timer_ms", 0L),
                TuplesKt.to("companion_close_delay_timer_ms", 0L),
                TuplesKt.to("hnh_enabled", Boolean.FALSE),
                TuplesKt.to("render_timeout_ms", 6000L));
    }
}
