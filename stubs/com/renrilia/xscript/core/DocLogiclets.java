package com.renrilia.xscript.core;

import com.renrilia.json.JsonFactory;
import com.renrilia.settings.Properties;
import com.renrilia.settings.PropertiesConstants;
import com.renrilia.xscript.AbstractLogiclet;
import com.renrilia.xscript.ExecuteWatcher;
import com.renrilia.xscript.Logiclet;
import com.renrilia.xscript.LogicletContext;
import com.renrilia.xscript.annotation.AsLogiclet;
import com.renrilia.xscript.dom.XsObject;
import com.renrilia.xscript.dom.json.JsonObject;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Stand-in for the host framework: the steps that print a message and read and write the current
 * JSON document at a dotted path.
 */
public final class DocLogiclets {

    private DocLogiclets() {
    }

    /**
     * Prints msg, with ${...} resolved, to standard output.
     */
    @AsLogiclet(tag = "log")
    public static class Log extends AbstractLogiclet {

        protected String $msg = "";

        public Log(String tag, Logiclet p) {
            super(tag, p);
        }

        @Override
        public void configure(Properties p) {
            $msg = PropertiesConstants.getRaw(p, "msg", $msg);
        }

        @Override
        protected void onExecute(XsObject root, XsObject current, LogicletContext ctx, ExecuteWatcher watcher) {
            System.out.println(PropertiesConstants.transform(ctx, $msg, ""));
        }
    }

    /**
     * Writes the text value into the current document at path, making the maps between.
     */
    @AsLogiclet(tag = "obj-set")
    public static class ObjSet extends AbstractLogiclet {

        protected String $path = "";

        protected String $value = "";

        public ObjSet(String tag, Logiclet p) {
            super(tag, p);
        }

        @Override
        public void configure(Properties p) {
            $path = PropertiesConstants.getRaw(p, "path", $path);
            $value = PropertiesConstants.getRaw(p, "value", $value);
        }

        @Override
        @SuppressWarnings("unchecked")
        protected void onExecute(XsObject root, XsObject current, LogicletContext ctx, ExecuteWatcher watcher) {
            String[] names = PropertiesConstants.transform(ctx, $path, "").split("\\.");
            Map<String, Object> map = ((JsonObject) current).getContent();
            for (int i = 0; i < names.length - 1; i++) {
                Object next = map.get(names[i]);
                if (!(next instanceof Map)) {
                    next = new LinkedHashMap<String, Object>();
                    map.put(names[i], next);
                }
                map = (Map<String, Object>) next;
            }
            map.put(names[names.length - 1], PropertiesConstants.transform(ctx, $value, ""));
        }
    }

    /**
     * Sets the context variable id from the current document at path: text as it is, other values
     * as JSON, "" when absent.
     */
    @AsLogiclet(tag = "obj-get")
    public static class ObjGet extends AbstractLogiclet {

        protected String $id = "";

        protected String $path = "";

        private final JsonFactory jsonFactory = new JsonFactory();

        public ObjGet(String tag, Logiclet p) {
            super(tag, p);
        }

        @Override
        public void configure(Properties p) {
            $id = PropertiesConstants.getRaw(p, "id", $id);
            $path = PropertiesConstants.getRaw(p, "path", $path);
        }

        @Override
        protected void onExecute(XsObject root, XsObject current, LogicletContext ctx, ExecuteWatcher watcher) {
            Object value = ((JsonObject) current).getContent();
            for (String name : PropertiesConstants.transform(ctx, $path, "").split("\\.")) {
                value = value instanceof Map<?, ?> map ? map.get(name) : null;
            }
            String text = value == null ? "" : value instanceof String s ? s : jsonFactory.toJsonString(value);
            PropertiesConstants.setString(ctx, PropertiesConstants.transform(ctx, $id, ""), text);
        }
    }
}
