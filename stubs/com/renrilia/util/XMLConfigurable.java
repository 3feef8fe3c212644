package com.renrilia.util;

import com.renrilia.settings.Properties;

import org.w3c.dom.Element;

/**
 * Stand-in for the host framework: an object configured from an XML element.
 */
public interface XMLConfigurable {

    void configure(Element e, Properties p);
}
