// Stand-in for a Facebook Audience Network internal enum (renamed e_2): the kind of request a
// banner view makes, of which the code names only ADS.
package com.facebook.ads.internal;

/**
 * Request kind.
 */
public enum e_2 {
    ADS
}
