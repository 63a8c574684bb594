/*
 * Stand-in for Play services analytics (see GoogleAnalytics): builds an event or screen-view hit as
 * a map of its fields.
 */
package com.google.android.gms.analytics;

import java.util.HashMap;
import java.util.Map;

public class HitBuilders {

    public static class EventBuilder {
        private final Map<String, String> fields = new HashMap<String, String>();

        public EventBuilder() {
            fields.put("&t", "event");
        }

        public EventBuilder setCategory(String category) {
            fields.put("&ec", category);
            return this;
        }

        public EventBuilder setAction(String action) {
            fields.put("&ea", action);
            return this;
        }

        public EventBuilder setLabel(String label) {
            fields.put("&el", label);
            return this;
        }

        public EventBuilder setValue(long value) {
            fields.put("&ev", Long.toString(value));
            return this;
        }

        public Map<String, String> build() {
            return new HashMap<String, String>(fields);
        }
    }

    /**
     * Here only build exists, giving just the hit type; the library's builder also inherits
     * setters for custom dimensions, metrics and other fields.
     */
    public static class ScreenViewBuilder {

        public Map<String, String> build() {
            Map<String, String> fields = new HashMap<String, String>();
            fields.put("&t", "screenview");
            return fields;
        }
    }
}
