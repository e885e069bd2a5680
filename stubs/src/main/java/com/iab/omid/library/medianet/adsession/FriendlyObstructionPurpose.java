/* Stand-in for the Open Measurement SDK FriendlyObstructionPurpose enum used by the project. */
package com.iab.omid.library.medianet.adsession;

public enum FriendlyObstructionPurpose {
    VIDEO_CONTROLS,
    CLOSE_AD,
    NOT_VISIBLE,
    OTHER
}
