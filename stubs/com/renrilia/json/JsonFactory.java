package com.renrilia.json;

import com.google.gson.Gson;

/**
 * Stand-in for the host framework's JSON toolkit.
 */
public class JsonFactory {

    private final Gson gson = new Gson();

    public String toJsonString(Object obj) {
        return gson.toJson(obj);
    }
}
