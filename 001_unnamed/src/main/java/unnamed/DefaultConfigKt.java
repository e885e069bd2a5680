/*
 * Supplies the built-in configuration defaults as a read-only map from string keys to mixed
 * values: strings, booleans, ints and longs. The map is built once, on the first access to
 * defaultConfig, and reused after that.
 */
package unnamed;

import java.util.Map;

import kotlin.Lazy;
import kotlin.LazyKt;
import kotlin.TuplesKt;
import kotlin.collections.MapsKt;

public abstract class DefaultConfigKt {

   /**
    * LazyKt.lazy without a mode argument is synchronized, so concurrent first reads build the map
    * only once and all callers share that one instance.
    */
   public static final Lazy defaultConfig = LazyKt.lazy(DefaultConfigKt::buildDefaultConfig);


   /**
    * Value types differ by key. Most timers and sizes are Integer boxes, but the two end-card
    * timers are Long, so readers must cast each key to its own type rather than assume one numeric
    * type for all numbers.
    */
   public static final Map buildDefaultConfig() {

      // mapOf keeps insertion order, and a repeated key would keep only its last value. Colors are
      // hex strings, positions are names such as top_right or bottom_center, durations are in
      // milliseconds, and the skip label contains a {remaining} placeholder token.
      return MapsKt.mapOf(TuplesKt.to("landing_page_target", "mnet-browser1"),
              TuplesKt.to("cta_enabled", true),
              TuplesKt.to("cta_label", "Learn More"),
              TuplesKt.to("cta_click_area", "cta"),
              TuplesKt.to("cta_delay_timer_ms", 0),
              TuplesKt.to("back_button_enabled", true),
              TuplesKt.to("audio_state", "default"),
              TuplesKt.to("skip_button_enabled", false),
              TuplesKt.to("skip_offset_timer_ms", 3000),
              TuplesKt.to("mute_button_enabled", true),
              TuplesKt.to("progress_bar_enabled", true),
              TuplesKt.to("ad_background_color", "#FFFFFF"),
              TuplesKt.to("mute_button_icon_size", 24),
              TuplesKt.to("mute_button_position", "bottom_right"),
              TuplesKt.to("skip_timer_ms", 3000),
              TuplesKt.to("skip_timer_min_video_view_percentage", 50),
              TuplesKt.to("skip_label", "Skip in {remaining}s"),
              TuplesKt.to("skip_text_color", "#FFFFFF"),
              TuplesKt.to("skip_position", "top_right"),
              TuplesKt.to("skip_button_color", "#FFFFFF"),
              TuplesKt.to("skip_action", "skip_to_companion"),
              TuplesKt.to("progress_bar_color", "#FFFFFF"),
              TuplesKt.to("progress_bar_height", 4),
              TuplesKt.to("progress_bar_position", "bottom"),
              TuplesKt.to("play_pause_button_enabled", false),
              TuplesKt.to("play_pause_button_icon_size", 24),
              TuplesKt.to("play_pause_button_position", "bottom_center"),
              TuplesKt.to("cta_text_color", "#FFFFFF"),
              TuplesKt.to("cta_background_color", "#000000"),
              TuplesKt.to("cta_background_image", ""),
              TuplesKt.to("cta_position", "bottom"),
              TuplesKt.to("cta_height", 40),
              TuplesKt.to("adchoices_enabled", true),
              TuplesKt.to("adchoices_logo", "https://static.example/js/AdChoices.png"),
              TuplesKt.to("adchoices_url", "https://optout.aboutads.info/"),
              TuplesKt.to("adchoices_position", "top_right"),
              TuplesKt.to("close_button_icon_size", 24),
              TuplesKt.to("close_position", "top_right"),
              TuplesKt.to("close_after_finish", false),
              TuplesKt.to("end_card_video_enabled", false),
              TuplesKt.to("end_card_display_enabled", false),
              TuplesKt.to("end_card_display_delay_timer_ms", 3000L),
              TuplesKt.to("end_card_close_delay_timer_ms", 0L));

   }

}
