// Stand-in for Google Analytics' com.google.android.gms.analytics.HitBuilders. A builder gives
// the hit's fields as a map of Measurement Protocol parameters.
package com.google.android.gms.analytics;

import java.util.HashMap;
import java.util.Map;

/**
 * Builders for the hits a Tracker sends.
 */
public class HitBuilders {

    /**
     * Base of the builders: collects the hit's parameters.
     */
    protected static class HitBuilder {
        private final Map<String, String> params = new HashMap<String, String>();

        HitBuilder(String hitType) {
            params.put("&t", hitType);
        }

        void set(String name, String value) {
            params.put(name, value);
        }

        /**
         * The hit's fields.
         */
        public Map<String, String> build() {
            return new HashMap<String, String>(params);
        }
    }

    /**
     * A screen view; the screen name comes from the tracker.
     */
    public static class ScreenViewBuilder extends HitBuilder {
        public ScreenViewBuilder() {
            super("screenview");
        }
    }

    /**
     * An exception with its description and whether it was fatal.
     */
    public static class ExceptionBuilder extends HitBuilder {
        public ExceptionBuilder() {
            super("exception");
        }

        public ExceptionBuilder setDescription(String description) {
            set("&exd", description);
            return this;
        }

        public ExceptionBuilder setFatal(boolean fatal) {
            set("&exf", fatal ? "1" : "0");
            return this;
        }
    }

    /**
     * An event with category, action, label and value.
     */
    public static class EventBuilder extends HitBuilder {
        public EventBuilder() {
            super("event");
        }

        public EventBuilder setCategory(String category) {
            set("&ec", category);
            return this;
        }

        public EventBuilder setAction(String action) {
            set("&ea", action);
            return this;
        }

        public EventBuilder setLabel(String label) {
            set("&el", label);
            return this;
        }

        public EventBuilder setValue(long value) {
            set("&ev", Long.toString(value));
            return this;
        }
    }
}
