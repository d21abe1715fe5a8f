// Stand-in for Facebook Audience Network's internal ad controller listener (renamed c_2), which
// the banner view com.facebook.ads.g implements.
package com.facebook.ads.internal;

import android.view.View;

/**
 * Events of the ad controller b_2.
 */
public interface c_2 {
    /** The ad was clicked. */
    void a();

    /** An ad view is ready to be shown. */
    void a(View view);

    /** An ad adapter was loaded. */
    void a(com.facebook.ads.internal.adapters.a_2 adapter);

    /** The load failed. */
    void a(d_2 error);

    /** The ad's impression was logged. */
    void b();
}
