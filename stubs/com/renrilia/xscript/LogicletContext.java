package com.renrilia.xscript;

import com.renrilia.settings.Properties;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Stand-in for the host framework: the variables of a script run over its parent, plus objects
 * kept by id.
 */
public class LogicletContext extends Properties {

    private final Map<String, Object> objects = new ConcurrentHashMap<>();

    public LogicletContext(Properties parent) {
        super(parent);
    }

    public void setObject(String id, Object obj) {
        objects.put(id, obj);
    }

    public Object getObject(String id) {
        return objects.get(id);
    }

    public void removeObject(String id) {
        objects.remove(id);
    }
}
