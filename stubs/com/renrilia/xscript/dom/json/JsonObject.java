package com.renrilia.xscript.dom.json;

import com.renrilia.xscript.dom.XsObject;

import java.util.Map;

/**
 * Stand-in for the host framework: a JSON document held as a map.
 */
public class JsonObject implements XsObject {

    private final Map<String, Object> content;

    public JsonObject(String tag, Map<String, Object> content) {
        this.content = content;
    }

    public Map<String, Object> getContent() {
        return content;
    }
}
