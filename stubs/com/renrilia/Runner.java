package com.renrilia;

import com.renrilia.event.EventServer;
import com.renrilia.settings.Properties;
import com.renrilia.settings.Settings;
import com.renrilia.util.Factory;
import com.renrilia.xscript.LogicletContext;
import com.renrilia.xscript.Script;
import com.renrilia.xscript.dom.XsObject;
import com.renrilia.xscript.dom.json.JsonObject;

import java.io.File;
import java.util.HashMap;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;

/**
 * Stand-in for the host program: runs an XML file. A root element with a module attribute is made
 * through Factory and, when it is an EventServer, started until the process ends; any other root
 * is a script, run once on an empty JSON document.
 */
public final class Runner {

    private Runner() {
    }

    public static void main(String[] args) throws Exception {
        Element root = DocumentBuilderFactory.newInstance().newDocumentBuilder()
                .parse(new File(args[0])).getDocumentElement();
        Properties settings = Settings.get();
        if (root.hasAttribute("module")) {
            Object obj = new Factory<>().newInstance(root, settings, "module");
            if (obj instanceof EventServer server) {
                server.start();
                Runtime.getRuntime().addShutdownHook(new Thread(server::stop));
            }
        } else {
            XsObject doc = new JsonObject("root", new HashMap<>());
            Script.create(root, settings).execute(doc, doc, new LogicletContext(settings), null);
        }
    }
}
