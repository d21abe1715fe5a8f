// Stand-in for Facebook Audience Network's internal placement type enum
// (server.AdPlacementType), of which the code names only BANNER.
package com.facebook.ads.internal.server;

/**
 * Placement type.
 */
public enum AdPlacementType {
    BANNER
}
