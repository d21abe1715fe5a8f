package com.facebook.ads;

import android.content.Context;
import android.content.res.Configuration;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.RelativeLayout;

import com.facebook.ads.internal.d_2;
import com.facebook.ads.internal.e_2;
import com.facebook.ads.internal.g_2;
import com.facebook.ads.internal.l.s;

public class g extends RelativeLayout implements a_2 {
  private static final e_2 a = e_2.ADS;

  private final AdSize c;
  private final String d_3;

  private final DisplayMetrics b;

  private com.facebook.ads.internal.b_2 e;
  private AdListener f_3;

  private View g_3;

  private volatile boolean h;

  public g(Context context, String placementId, AdSize adSize) {
    super(context);

    // A null size or AdSize.b is rejected before any other state is created.
    if (adSize == null || adSize == AdSize.b) {
      throw new IllegalArgumentException("adSize");
    }

    // Display metrics are captured once here and reused for every later resize.
    b = getContext().getResources().getDisplayMetrics();

    this.c = adSize;
    this.d_3 = placementId;

    g_2 internalAdSize = s.a(adSize);

    this.e = new com.facebook.ads.internal.b_2(context, placementId, internalAdSize, com.facebook.ads.internal.k.a_2.BANNER, adSize, a, 1, false);
    this.e.a(new com.facebook.ads.internal.c_2() {
      public void a() {
        // The listener may be unset or replaced at any time, so each callback checks it first.
        if (g.this.f_3 != null) {
          g.this.f_3.b(g.this);
        }
      }

      public void a(View view) {
        if (view == null) {
          throw new IllegalStateException("Cannot present null view");
        }

        g.this.g_3 = view;
        // A new view replaces any earlier one, so only one child is ever attached.
        g.this.removeAllViews();
        g.this.addView(g.this.g_3);

        if (g.this.g_3 instanceof com.facebook.ads.internal.view.b_2) {
          s.a(g.this.b, g.this.g_3, g.this.c);
        }

        if (g.this.f_3 != null) {
          g.this.f_3.a(g.this);
        }
      }

      public void a(com.facebook.ads.internal.adapters.a_2 adapter) {
        // e may already be null after c(), so it is checked before use.
        if (g.this.e != null) {
          g.this.e.c();
        }
      }

      public void a(d_2 error) {
        if (g.this.f_3 != null) {
          g.this.f_3.a(g.this, error.b());
        }
      }

      public void b() {
        if (g.this.f_3 != null) {
          g.this.f_3.c(g.this);
        }
      }
    });
  }

  public void a() {
    // The first call uses e.b(). Every later call uses e.g(). After c() released e, nothing runs.
    if (!h && e != null) {
      e.b();
      h = true;
    } else if (e != null) {
      e.g();
    }
  }

  /**
   * Because e is set to null, a second call skips the release and only clears views.
   */
  public void c() {
    if (this.e != null) {
      this.e.d();
      this.e = null;
    }

    removeAllViews();

    this.g_3 = null;
  }

  public String getPlacementId() {
    return d_3;
  }

  protected void onConfigurationChanged(Configuration newConfiguration) {
    super.onConfigurationChanged(newConfiguration);

    if (g_3 != null) {
      s.a(b, g_3, c);
    }
  }

  protected void onWindowVisibilityChanged(int visibility) {
    super.onWindowVisibilityChanged(visibility);

    if (e != null) {
        // Only VISIBLE and GONE reach e. INVISIBLE is ignored.
        if (visibility == View.VISIBLE) {
            e.f();
        } else if (visibility == View.GONE) {
            e.e();
        }
    }
  }

  public void setAdListener(AdListener listener) {
    this.f_3 = listener;
  }
}
