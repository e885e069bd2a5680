/*
 * Wraps an Open Measurement SDK ad session for a VAST ad. It keeps the verification scripts and
 * the skip offset in seconds, adds friendly obstructions to the session, and turns script
 * descriptions into VerificationScriptResource objects. A failing SDK call is logged under the
 * VastOMSDK tag and passed to CoroutineHandlers.fallbackHandler when one is set. It is never
 * rethrown, so measurement errors do not break rendering.
 */
package net.almenex.renderer.internal;

import android.content.Context;
import android.view.View;

import com.iab.omid.library.medianet.adsession.AdEvents;
import com.iab.omid.library.medianet.adsession.AdSession;
import com.iab.omid.library.medianet.adsession.FriendlyObstructionPurpose;
import com.iab.omid.library.medianet.adsession.VerificationScriptResource;
import com.iab.omid.library.medianet.adsession.media.MediaEvents;

import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import kotlin.jvm.functions.Function2;

import net.almenex.renderer.logging.MNetLogger;

public final class OmidAdMeasurer {
    public final Context context;
    /**
     * Items are read as StringTriple values; each yields one resource or is skipped.
     */
    public final List verificationScripts;
    public final Float skipOffsetSec;
    public AdSession adSession;
    public AdEvents adEvents;
    public MediaEvents mediaEvents;
    public final AtomicBoolean sessionStarted = new AtomicBoolean(false);
    public final AtomicBoolean impressionFired = new AtomicBoolean(false);
    public final AtomicBoolean onLoaded = new AtomicBoolean(false);
    public final AtomicBoolean videoCompleted = new AtomicBoolean(false);
    public final AtomicBoolean skipReported = new AtomicBoolean(false);

    public OmidAdMeasurer(Context context, List list, Float f) {
        this.context = context;
        this.verificationScripts = list;
        this.skipOffsetSec = f;
    }
    public final void addObstruction(View view, FriendlyObstructionPurpose friendlyObstructionPurpose, String str) {
        AdSession session = adSession;
        // Until a session is assigned, obstructions are silently ignored, so the session must
        // exist before views are registered.
        if (session != null) {
            try {
                session.addFriendlyObstruction(view, friendlyObstructionPurpose, str);
            } catch (Throwable throwable) {
                ExceptionLogger.logError(throwable, new StringBuilder("addFriendlyObstruction(").append(str).append(") failed: "),
                        MNetLogger.INSTANCE, "VastOMSDK");
                // Errors from the reporting handler itself are swallowed.
                try {
                    Function2 handler = CoroutineHandlers.fallbackHandler;
                    if (handler != null) {
                        handler.invoke(throwable, "VastOMSDKAdMeasurer.addFriendlyObstruction");
                    }
                } catch (Throwable ignored) {
                }
            }
        }
    }

    public final ArrayList buildVerificationResources() {
        ArrayList mutableList = new ArrayList<>();
        for (StringTriple triple : (Iterable<StringTriple>) verificationScripts) {
            VerificationScriptResource resource;
            try {
                String parameters = triple.third;
                // A null or empty parameter string selects the variant without vendor and
                // parameters.
                if (parameters != null && parameters.length() != 0) {
                    resource = VerificationScriptResource.createVerificationScriptResourceWithParameters(triple.first,
                            new URL(triple.second), parameters);
                } else {
                    resource = VerificationScriptResource.createVerificationScriptResourceWithoutParameters(new URL(triple.second));
                }
            } catch (Throwable throwable) {
                ExceptionLogger.logError(throwable, new StringBuilder("verification resource build failed (vendor=").append(triple.first).append("): "),
                        MNetLogger.INSTANCE, "VastOMSDK");
                try {
                    Function2 handler = CoroutineHandlers.fallbackHandler;
                    if (handler != null) {
                        handler.invoke(throwable, "VastOMSDKAdMeasurer.toVerificationScriptResource");
                    }
                } catch (Throwable ignored) {
                }
                // A failed script is left out, so the result may be shorter than
                // verificationScripts, or empty.
                resource = null;
            }
            if (resource != null) {
                mutableList.add(resource);
            }
        }
        // Returns a new list on every call.
        return mutableList;
    }
}
