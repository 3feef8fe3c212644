package com.renrilia.settings;

import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for the host framework's properties: named text values that fall back to a parent.
 */
public class Properties {

    private final Properties parent;

    private final Map<String, String> values = new HashMap<>();

    public Properties(Properties parent) {
        this.parent = parent;
    }

    /**
     * The value written here, then the parent's unless noParent is true; null when absent.
     */
    public synchronized String getValue(String name, boolean noParent) {
        String value = getOwnValue(name);
        if (value == null && !noParent && parent != null) {
            value = parent.getValue(name, false);
        }
        return value;
    }

    public synchronized void setValue(String name, String value) {
        values.put(name, value);
    }

    protected String getOwnValue(String name) {
        return values.get(name);
    }
}
