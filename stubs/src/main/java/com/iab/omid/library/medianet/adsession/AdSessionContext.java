/*
 * Stand-in for the Open Measurement SDK AdSessionContext: an HTML context (partner + WebView) or a
 * native context (partner + OM script text + verification scripts). No script is run.
 *
 * The native form takes List<?> because a project caller passes the raw ArrayList built by the
 * Java class OmidAdMeasurer, which Kotlin will not pass as List<VerificationScriptResource>; each
 * element is checked at run time instead.
 */
package com.iab.omid.library.medianet.adsession;

import android.webkit.WebView;

import java.util.ArrayList;
import java.util.List;

public final class AdSessionContext {
    private final Partner partner;
    private final WebView webView;
    private final List<VerificationScriptResource> verificationScripts;

    private AdSessionContext(Partner partner, WebView webView, List<VerificationScriptResource> scripts) {
        if (partner == null) {
            throw new IllegalArgumentException("partner is null");
        }
        this.partner = partner;
        this.webView = webView;
        this.verificationScripts = scripts;
    }

    public static AdSessionContext createHtmlAdSessionContext(Partner partner, WebView webView,
            String contentUrl, String customReferenceData) {
        if (webView == null) {
            throw new IllegalArgumentException("webView is null");
        }
        return new AdSessionContext(partner, webView, new ArrayList<>());
    }

    public static AdSessionContext createNativeAdSessionContext(Partner partner, String omidJsScriptContent,
            List<?> verificationScriptResources, String contentUrl, String customReferenceData) {
        if (verificationScriptResources == null) {
            throw new IllegalArgumentException("verificationScriptResources is null");
        }
        List<VerificationScriptResource> scripts = new ArrayList<>();
        for (Object item : verificationScriptResources) {
            if (!(item instanceof VerificationScriptResource)) {
                throw new IllegalArgumentException("not a VerificationScriptResource: " + item);
            }
            scripts.add((VerificationScriptResource) item);
        }
        return new AdSessionContext(partner, null, scripts);
    }

    @Override
    public String toString() {
        return (webView != null ? "html" : "native") + " partner=" + partner + " scripts=" + verificationScripts;
    }
}
