package com.renrilia.naming;

import com.renrilia.settings.Properties;
import com.renrilia.settings.XmlElementProperties;
import com.renrilia.util.Factory;
import com.renrilia.util.XMLConfigurable;
import com.renrilia.util.XmlTools;

import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Stand-in for the host framework: holds one object for each child element, made through Factory
 * from its module attribute.
 * @param <T> the type of the objects
 */
public class XmlNamingContext<T> implements NamingContext<T>, XMLConfigurable {

    private static final Logger LOG = LoggerFactory.getLogger(XmlNamingContext.class);

    private final List<T> objects = new ArrayList<>();

    @Override
    public void configure(Element e, Properties p) {
        Properties props = new XmlElementProperties(e, p);
        Factory<T> factory = new Factory<>();
        for (Node n = e.getFirstChild(); n != null; n = n.getNextSibling()) {
            if (n instanceof Element child) {
                try {
                    objects.add(factory.newInstance(child, props, "module"));
                } catch (ReflectiveOperationException | RuntimeException ex) {
                    LOG.error("Can not make {}", XmlTools.node2String(child), ex);
                }
            }
        }
    }

    @Override
    public List<T> list(List<T> list) {
        list.addAll(objects);
        return list;
    }
}
