package com.renrilia.xscript;

import com.renrilia.settings.Properties;
import com.renrilia.xscript.core.Segment;

import org.w3c.dom.Element;

/**
 * Stand-in for the host framework: makes a script from an element.
 */
public final class Script {

    private Script() {
    }

    public static Logiclet create(Element e, Properties p) {
        Segment segment = new Segment(e.getTagName(), null);
        segment.configure(e, p);
        return segment;
    }
}
