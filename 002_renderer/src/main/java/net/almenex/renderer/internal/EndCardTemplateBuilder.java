/*
 * Turns an optional end card spec into markup plus a map from brace-delimited placeholders to
 * their values.
 */
package net.almenex.renderer.internal;

import kotlin.Pair;
import kotlin.TuplesKt;
import kotlin.collections.MapsKt;

import net.almenex.renderer.adapter.DefaultEndCardSpec;

/**
 * Builds the end card content from the spec's markup and its placeholder values; missing values
 * become empty strings, a missing CTA text becomes "Learn More".
 */
public abstract class EndCardTemplateBuilder {
    /**
     * A null spec is allowed: the markup is then empty, and every placeholder maps to an empty
     * string except {cta_text}, which falls back to the default label.
     */
    public static EndCardContent buildTemplate(DefaultEndCardSpec spec) {
        String adm = spec != null ? spec.getAdm() : null;
        if (adm == null) {
            adm = "";
        }
        String adomain = spec != null ? spec.getAdomain() : null;
        String ctaUrl = spec != null ? spec.getCtaUrl() : null;
        String ctaText = spec != null ? spec.getCtaText() : null;
        String image = spec != null ? spec.getImage() : null;
        String title = spec != null ? spec.getTitle() : null;
        String body = spec != null ? spec.getBody() : null;
        // Each null field is replaced separately: a spec with title Sale and no body gives {title}
        // as Sale and {body} as empty.
        return new EndCardContent(adm, MapsKt.mapOf(new Pair[]{
                TuplesKt.to("{adomain}", adomain != null ? adomain : ""),
                TuplesKt.to("{cta_url}", ctaUrl != null ? ctaUrl : ""),
                TuplesKt.to("{cta_text}", ctaText != null ? ctaText : "Learn More"),
                TuplesKt.to("{image}", image != null ? image : ""),
                TuplesKt.to("{title}", title != null ? title : ""),
                TuplesKt.to("{body}", body != null ? body : ""),
        }));
    }
}
