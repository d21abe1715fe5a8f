// Stand-in for a Facebook Audience Network internal enum: the kind of request a banner view
// makes, of which the code names only ADS.
package com.facebook.ads.internal;

/**
 * Request kind.
 */
public enum AdRequestType {
    ADS
}
