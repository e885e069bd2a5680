/*
 * Icon picked for a linear ad, built from its resource and two untyped lists (click tracking and
 * view tracking URLs).
 */
package net.almenex.renderer.internal;

import java.util.List;

public final class RenderIcon {

    public RenderIcon(AbstractRendererEvent adTerm, List impressionUrls, List impressionTrackers) {
    }
}
