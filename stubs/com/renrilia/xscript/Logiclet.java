package com.renrilia.xscript;

import com.renrilia.xscript.dom.XsObject;

/**
 * Stand-in for the host framework: one step of a script.
 */
public interface Logiclet {

    void execute(XsObject root, XsObject current, LogicletContext ctx, ExecuteWatcher watcher);
}
