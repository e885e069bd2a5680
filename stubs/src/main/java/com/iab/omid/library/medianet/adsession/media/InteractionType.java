/* Stand-in for the Open Measurement SDK media InteractionType enum: only the value the project uses. */
package com.iab.omid.library.medianet.adsession.media;

public enum InteractionType {
    CLICK
}
