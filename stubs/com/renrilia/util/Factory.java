package com.renrilia.util;

import com.renrilia.settings.Properties;
import com.renrilia.settings.XmlElementProperties;

import org.w3c.dom.Element;

/**
 * Stand-in for the host framework: makes the class that an attribute of the element names and
 * configures it from the element.
 * @param <T> the type made
 */
public class Factory<T> {

    @SuppressWarnings("unchecked")
    public T newInstance(Element e, Properties p, String attr) throws ReflectiveOperationException {
        String className = e.getAttribute(attr);
        Object instance = Class.forName(className).getDeclaredConstructor().newInstance();
        if (instance instanceof XMLConfigurable xmlConfigurable) {
            xmlConfigurable.configure(e, p);
        } else if (instance instanceof Configurable configurable) {
            configurable.configure(new XmlElementProperties(e, p));
        }
        return (T) instance;
    }
}
