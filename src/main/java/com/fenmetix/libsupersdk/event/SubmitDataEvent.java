/*
 * Holds the map it was given without copying it, and getData(key) returns null for a missing key.
 */
package com.fenmetix.libsupersdk.event;

import java.util.Map;

public class SubmitDataEvent {
    private final Map<String, String> data;

    public SubmitDataEvent(Map<String, String> data) {
        this.data = data;
    }

    public Map<String, String> getData() {
        return data;
    }

    public String getData(String key) {
        return data.get(key);
    }
}
