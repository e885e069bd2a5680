/*
 * Stand-in for the Open Measurement SDK VerificationScriptResource: holds a script URL and, for the
 * parameterised form, a vendor key and parameter string. Nothing is fetched.
 */
package com.iab.omid.library.medianet.adsession;

import java.net.URL;

public final class VerificationScriptResource {
    private final String vendorKey;
    private final URL resourceUrl;
    private final String parameters;

    private VerificationScriptResource(String vendorKey, URL resourceUrl, String parameters) {
        if (resourceUrl == null) {
            throw new IllegalArgumentException("resourceUrl is null");
        }
        this.vendorKey = vendorKey;
        this.resourceUrl = resourceUrl;
        this.parameters = parameters;
    }

    public static VerificationScriptResource createVerificationScriptResourceWithParameters(
            String vendorKey, URL resourceUrl, String verificationParameters) {
        return new VerificationScriptResource(vendorKey, resourceUrl, verificationParameters);
    }

    public static VerificationScriptResource createVerificationScriptResourceWithoutParameters(URL resourceUrl) {
        return new VerificationScriptResource(null, resourceUrl, null);
    }

    @Override
    public String toString() {
        return vendorKey == null ? resourceUrl.toString() : vendorKey + "@" + resourceUrl + "?" + parameters;
    }
}
