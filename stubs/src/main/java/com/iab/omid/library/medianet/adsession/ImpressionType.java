/* Stand-in for the Open Measurement SDK ImpressionType enum: only the value the project uses. */
package com.iab.omid.library.medianet.adsession;

public enum ImpressionType {
    VIEWABLE
}
