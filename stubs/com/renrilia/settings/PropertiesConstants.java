package com.renrilia.settings;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Stand-in for the host framework: typed reads and writes of properties, with ${name} references
 * resolved against the properties read.
 */
public final class PropertiesConstants {

    private static final Pattern REFERENCE = Pattern.compile("\\$\\{([^}]+)\\}");

    private PropertiesConstants() {
    }

    public static String getString(Properties p, String name, String dflt) {
        return getString(p, name, dflt, false);
    }

    public static String getString(Properties p, String name, String dflt, boolean noParent) {
        String value = p.getValue(name, noParent);
        return value == null ? dflt : transform(p, value, dflt);
    }

    public static int getInt(Properties p, String name, int dflt) {
        String value = getString(p, name, "");
        try {
            return value.isEmpty() ? dflt : Integer.parseInt(value.trim());
        } catch (NumberFormatException ex) {
            return dflt;
        }
    }

    public static boolean getBoolean(Properties p, String name, boolean dflt, boolean noParent) {
        String value = getString(p, name, "", noParent);
        return value.isEmpty() ? dflt : Boolean.parseBoolean(value.trim());
    }

    /**
     * The value as written, unresolved.
     */
    public static String getRaw(Properties p, String name, String dflt) {
        String value = p.getValue(name, false);
        return value == null ? dflt : value;
    }

    /**
     * Resolves each ${name} against p; a name with no value gives "". Only a null pattern gives
     * dflt.
     */
    public static String transform(Properties p, String pattern, String dflt) {
        if (pattern == null) {
            return dflt;
        }
        Matcher matcher = REFERENCE.matcher(pattern);
        StringBuilder result = new StringBuilder();
        while (matcher.find()) {
            String value = p.getValue(matcher.group(1), false);
            matcher.appendReplacement(result, Matcher.quoteReplacement(value == null ? "" : value));
        }
        matcher.appendTail(result);
        return result.toString();
    }

    public static boolean transform(Properties p, String pattern, boolean dflt) {
        String value = transform(p, pattern, "");
        return value.isEmpty() ? dflt : Boolean.parseBoolean(value.trim());
    }

    public static void setString(Properties p, String name, String value) {
        p.setValue(name, value);
    }

    public static void setInt(Properties p, String name, int value) {
        p.setValue(name, String.valueOf(value));
    }

    public static void setBoolean(Properties p, String name, boolean value) {
        p.setValue(name, String.valueOf(value));
    }
}
