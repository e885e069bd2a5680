/* Stand-in for the Open Measurement SDK media PlayerState enum: only the values the project uses. */
package com.iab.omid.library.medianet.adsession.media;

public enum PlayerState {
    NORMAL,
    EXPANDED,
    COLLAPSED
}
