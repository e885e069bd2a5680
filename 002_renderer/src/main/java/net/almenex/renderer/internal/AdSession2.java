/*
 * Session type built from a PublishNode and two untyped lists.
 */
package net.almenex.renderer.internal;

import java.util.List;

public final class AdSession2 {

    public AdSession2(PublishNode adTerm, List impressionUrls, List impressionTrackers) {
    }
}
