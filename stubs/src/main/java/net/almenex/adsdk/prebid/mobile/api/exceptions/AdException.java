// Stand-in for the host app's Prebid Mobile build: only what the renderer plug-in uses.
package net.almenex.adsdk.prebid.mobile.api.exceptions;

/** Failure reported to the host's listeners; the message reads "type: message". */
public class AdException extends Exception {

    public AdException(String type, String message) {
        super(type + ": " + message);
    }
}
