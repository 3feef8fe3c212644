package com.renrilia.settings;

/**
 * Stand-in for the host framework's settings: the process's settings are the Java system
 * properties, and the environment variables are offered apart.
 */
public final class Settings {

    private static final Properties SETTINGS = new Properties(null) {
        @Override
        protected String getOwnValue(String name) {
            String value = super.getOwnValue(name);
            return value != null ? value : System.getProperty(name);
        }
    };

    private static final Properties ENV = new Properties(null) {
        @Override
        protected String getOwnValue(String name) {
            return System.getenv(name);
        }
    };

    private Settings() {
    }

    public static Properties get() {
        return SETTINGS;
    }

    public static Properties getEnvProperties() {
        return ENV;
    }

    /**
     * A new instance of the toolkit class, made with its no-argument constructor.
     */
    public static Object getToolkit(Class<?> toolkitClass) {
        try {
            return toolkitClass.getDeclaredConstructor().newInstance();
        } catch (ReflectiveOperationException ex) {
            throw new IllegalStateException("Can not make toolkit " + toolkitClass.getName(), ex);
        }
    }
}
