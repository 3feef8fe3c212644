/*
 * Holds the fields of a list response, with items typed as CommonObject. There are no setters, so
 * the private fields get values only through reflection, for example by a JSON decoder.
 */
package com.renrilia.kube.model;

import io.kubernetes.client.common.KubernetesListObject;
import io.kubernetes.client.openapi.models.V1ListMeta;

import java.util.ArrayList;
import java.util.List;

/**
 * A list of Kubernetes objects of any kind.
 */
public class CommonObjectList implements KubernetesListObject {

    private String apiVersion;

    private String kind;

    private V1ListMeta metadata;

    /**
     * Starts as an empty list, so getItems() returns no null unless reflection assigns one.
     */
    private List<CommonObject> items = new ArrayList<>();

    @Override
    public String getApiVersion() {
        return apiVersion;
    }

    @Override
    public String getKind() {
        return kind;
    }

    @Override
    public V1ListMeta getMetadata() {
        return metadata;
    }

    @Override
    public List<CommonObject> getItems() {
        return items;
    }
}
