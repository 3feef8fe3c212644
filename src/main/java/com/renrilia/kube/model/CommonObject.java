package com.renrilia.kube.model;

import io.kubernetes.client.common.KubernetesObject;
import io.kubernetes.client.openapi.JSON;
import io.kubernetes.client.openapi.models.V1ObjectMeta;

import java.util.HashMap;

/**
 * A Kubernetes object of any kind, kept as its JSON fields.
 */
public class CommonObject extends HashMap<String, Object> implements KubernetesObject {

    private static final long serialVersionUID = 1L;

    /** Making a JSON instance sets up the client's shared Gson. */
    private static final JSON CODEC = new JSON();

    @Override
    public V1ObjectMeta getMetadata() {
        Object metadata = get("metadata");
        return metadata == null ? null : JSON.getGson().fromJson(JSON.getGson().toJsonTree(metadata), V1ObjectMeta.class);
    }

    @Override
    public String getApiVersion() {
        return (String) get("apiVersion");
    }

    @Override
    public String getKind() {
        return (String) get("kind");
    }
}
