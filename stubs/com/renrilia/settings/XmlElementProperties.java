package com.renrilia.settings;

import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;

/**
 * Stand-in for the host framework: an element's attributes, then the parent properties.
 */
public class XmlElementProperties extends Properties {

    public XmlElementProperties(Element e, Properties parent) {
        super(parent);
        NamedNodeMap attributes = e.getAttributes();
        for (int i = 0; i < attributes.getLength(); i++) {
            Node attribute = attributes.item(i);
            setValue(attribute.getNodeName(), attribute.getNodeValue());
        }
    }
}
