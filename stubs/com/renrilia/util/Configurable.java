package com.renrilia.util;

import com.renrilia.settings.Properties;

/**
 * Stand-in for the host framework: an object configured from properties.
 */
public interface Configurable {

    void configure(Properties p);
}
