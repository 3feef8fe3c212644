package com.renrilia.xscript.core;

import com.renrilia.settings.Properties;
import com.renrilia.util.XMLConfigurable;
import com.renrilia.xscript.AbstractLogiclet;
import com.renrilia.xscript.ExecuteWatcher;
import com.renrilia.xscript.Logiclet;
import com.renrilia.xscript.LogicletContext;
import com.renrilia.xscript.annotation.AsLogiclet;
import com.renrilia.xscript.dom.XsObject;

import io.github.classgraph.ClassGraph;
import io.github.classgraph.ScanResult;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Stand-in for the host framework: makes its children from its child elements by tag and runs
 * them in order. The classes come from their AsLogiclet annotation.
 */
public class Segment extends AbstractLogiclet {

    private static Map<String, Class<?>> logiclets = null;

    private final List<Logiclet> children = new ArrayList<>();

    public Segment(String tag, Logiclet parent) {
        super(tag, parent);
    }

    private static synchronized Class<?> findLogiclet(String tag) {
        if (logiclets == null) {
            logiclets = new HashMap<>();
            try (ScanResult scan = new ClassGraph().enableAnnotationInfo().acceptPackages("com.renrilia").scan()) {
                for (Class<?> c : scan.getClassesWithAnnotation(AsLogiclet.class).loadClasses()) {
                    logiclets.put(c.getAnnotation(AsLogiclet.class).tag(), c);
                }
            }
        }
        return logiclets.get(tag);
    }

    @Override
    public void configure(Element e, Properties p) {
        super.configure(e, p);
        for (Node n = e.getFirstChild(); n != null; n = n.getNextSibling()) {
            if (n instanceof Element child) {
                Class<?> c = findLogiclet(child.getTagName());
                if (c == null) {
                    LOG.warn("No logiclet for tag {}, ignored.", child.getTagName());
                    continue;
                }
                try {
                    Logiclet logiclet = (Logiclet) c.getConstructor(String.class, Logiclet.class)
                            .newInstance(child.getTagName(), this);
                    ((XMLConfigurable) logiclet).configure(child, p);
                    children.add(logiclet);
                } catch (ReflectiveOperationException ex) {
                    LOG.error("Can not make logiclet {}", child.getTagName(), ex);
                }
            }
        }
    }

    @Override
    protected void onExecute(XsObject root, XsObject current, LogicletContext ctx, ExecuteWatcher watcher) {
        for (Logiclet child : children) {
            child.execute(root, current, ctx, watcher);
        }
    }
}
