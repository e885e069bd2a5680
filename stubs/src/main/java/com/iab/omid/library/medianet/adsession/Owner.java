/* Stand-in for the Open Measurement SDK Owner enum: only the values the project uses. */
package com.iab.omid.library.medianet.adsession;

public enum Owner {
    NATIVE,
    NONE
}
