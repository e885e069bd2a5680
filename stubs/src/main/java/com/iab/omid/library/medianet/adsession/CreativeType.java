/* Stand-in for the Open Measurement SDK CreativeType enum: only the values the project uses. */
package com.iab.omid.library.medianet.adsession;

public enum CreativeType {
    HTML_DISPLAY,
    VIDEO
}
