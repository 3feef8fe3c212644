package com.renrilia.xscript;

import com.renrilia.settings.Properties;
import com.renrilia.settings.XmlElementProperties;
import com.renrilia.util.Configurable;
import com.renrilia.util.XMLConfigurable;
import com.renrilia.xscript.dom.XsObject;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Element;

/**
 * Stand-in for the host framework: a step configured from the attributes of its element.
 */
public abstract class AbstractLogiclet implements Logiclet, XMLConfigurable, Configurable {

    protected static final Logger LOG = LoggerFactory.getLogger(AbstractLogiclet.class);

    public AbstractLogiclet(String tag, Logiclet parent) {
    }

    @Override
    public void configure(Element e, Properties p) {
        configure(new XmlElementProperties(e, p));
    }

    @Override
    public void configure(Properties p) {
    }

    @Override
    public void execute(XsObject root, XsObject current, LogicletContext ctx, ExecuteWatcher watcher) {
        onExecute(root, current, ctx, watcher);
    }

    protected abstract void onExecute(XsObject root, XsObject current, LogicletContext ctx, ExecuteWatcher watcher);
}
