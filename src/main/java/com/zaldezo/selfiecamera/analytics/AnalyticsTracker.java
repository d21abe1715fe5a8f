/*
 * Sends screen views, exceptions and events to Google Analytics through static entry points. Each
 * public method forwards to a private hit method with the same tracking id. That method gets the
 * lazily created singleton, returns early if the platform check fails, builds a tracker from the
 * context and sends one hit. Any Exception or ExceptionInInitializerError raised while sending is
 * printed and swallowed, so callers never see a failure.
 */
package com.zaldezo.selfiecamera.analytics;

import android.content.Context;
import android.os.Build;
import android.util.Log;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.StandardExceptionParser;
import com.google.android.gms.analytics.Tracker;

import java.util.HashMap;

public class AnalyticsTracker {
	private static AnalyticsTracker instance = null;
	private static HashMap<String, Object> params = null;

	private GoogleAnalytics analytics;
	/**
	 * Replaced on every getTracker call, so it holds the most recent tracker rather than one
	 * shared across hits.
	 */
	private Tracker tracker;
	
	private AnalyticsTracker() {
	}

    public static void sendScreen(Context ctx, String screenName) {
        sendScreenHit("UA-XXXXXXXX-X", ctx, screenName);
    }

    public static void sendException(Context ctx, String message, Throwable t, boolean fatal) {
        sendExceptionHit("UA-XXXXXXXX-X", ctx, message, t, fatal);
    }

    public static void sendEvent(Context ctx, String category, String action, String label) {
        // Events sent without a value carry 0 as their value.
        sendEventWithValue(ctx, category, action, label, 0L);
    }

    public static void sendEventWithValue(Context ctx, String category, String action, String label, Long value) {
        sendEventHit("UA-XXXXXXXX-X", ctx, category, action, label, value);
    }

	private static void sendScreenHit(String trackId, Context ctx, String screenName) {
		// Logs the screen name at info level, tagged with the context's class name, before
		// sending. A null context skips only the log, not the send.
		if (ctx != null && ctx.getClass() != null) { Log.i(ctx.getClass().getName() + "", screenName); }

		AnalyticsTracker analyticsTracker = AnalyticsTracker.getInstance();
		if (analyticsTracker == null) { return; }
		if (!analyticsTracker.isSupported()) { return; }
		try {
			Tracker tracker = analyticsTracker.getTracker(ctx, trackId);

			tracker.setScreenName(screenName);
			tracker.send(new HitBuilders.ScreenViewBuilder().build());

		} catch (Exception e) {
            e.printStackTrace();
		} catch (ExceptionInInitializerError e) {
			e.printStackTrace();
		}
	}

	private static void sendExceptionHit(String trackId, Context ctx, String message, Throwable t, boolean fatal) {
		AnalyticsTracker analyticsTracker = AnalyticsTracker.getInstance();
		if (analyticsTracker == null) { return; }
		if (!analyticsTracker.isSupported()) { return; }
		try {
			StandardExceptionParser exceptionParser = new StandardExceptionParser(ctx, null);

			Tracker tracker = analyticsTracker.getTracker(ctx, trackId);
			tracker.send(new HitBuilders.ExceptionBuilder()
							.setDescription(exceptionParser.getDescription(message, t))
							.setFatal(fatal)
							.build());
		} catch (Exception e) {
            e.printStackTrace();
		} catch (ExceptionInInitializerError e) {
			e.printStackTrace();
		}
	}

	private static void sendEventHit(
	        String trackId, Context ctx,
            String category, String action, String label, Long value) {
		AnalyticsTracker analyticsTracker = AnalyticsTracker.getInstance();
		if (analyticsTracker == null) { return; }
		if (!analyticsTracker.isSupported()) { return; }
		try {
            Tracker tracker = analyticsTracker.getTracker(ctx, trackId);
			tracker.send(new HitBuilders.EventBuilder()
								.setCategory(category)
								.setAction(action)
								.setLabel(label)
								.setValue(value)
								.build());
        } catch (Exception e) {
            e.printStackTrace();
        } catch (ExceptionInInitializerError e) {
            e.printStackTrace();
		}
	}

	/**
	 * Created on the first call and reused afterwards; the constructor is private, so this is the
	 * only way to get an instance.
	 */
	private static AnalyticsTracker getInstance() {
		if (instance == null) {
			instance = new AnalyticsTracker();
		}
		return instance;
	}

	private boolean isSupported() {
		// Reports support for every API level of 5 or higher.
		if (Build.VERSION.SDK_INT < 5) {
			return false;
		}
		return true;
	}

	private Tracker getTracker(Context ctx, String trackId) {
		// Each call fetches the GoogleAnalytics instance for the context and creates a new tracker
		// for the id, overwriting both fields.
		analytics = GoogleAnalytics.getInstance(ctx);
		tracker = analytics.newTracker(trackId);
		return tracker;
	}
}
