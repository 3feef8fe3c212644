package com.renrilia.util;

import java.io.StringWriter;

import javax.xml.transform.OutputKeys;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Stand-in for the host framework's XML helpers.
 */
public final class XmlTools {

    private XmlTools() {
    }

    /**
     * The first child element along a path of tag names separated by '/', or null.
     */
    public static Element getFirstElementByPath(Element e, String path) {
        Element current = e;
        for (String name : path.split("/")) {
            Element found = null;
            for (Node n = current.getFirstChild(); n != null && found == null; n = n.getNextSibling()) {
                if (n instanceof Element child && child.getTagName().equals(name)) {
                    found = child;
                }
            }
            if (found == null) {
                return null;
            }
            current = found;
        }
        return current;
    }

    public static String node2String(Node node) {
        try {
            StringWriter writer = new StringWriter();
            var transformer = TransformerFactory.newInstance().newTransformer();
            transformer.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "yes");
            transformer.transform(new DOMSource(node), new StreamResult(writer));
            return writer.toString();
        } catch (TransformerException ex) {
            return String.valueOf(node);
        }
    }
}
