/* Stand-in for the Open Measurement SDK media Position enum: only the value the project uses. */
package com.iab.omid.library.medianet.adsession.media;

public enum Position {
    STANDALONE
}
