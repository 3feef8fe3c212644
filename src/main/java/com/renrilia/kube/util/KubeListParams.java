/*
 * Holds a label selector and a field selector read from Properties and appends each one that is
 * set to a list call's query parameters. configure() must run first; until then both fields are
 * null and addParams() adds nothing.
 */
package com.renrilia.kube.util;

import com.renrilia.settings.Properties;
import com.renrilia.settings.PropertiesConstants;

import io.kubernetes.client.openapi.ApiClient;
import io.kubernetes.client.openapi.Pair;

import java.util.List;

import org.apache.commons.lang3.StringUtils;

/**
 * The query parameters of a list call, read from the attributes labelSelector and fieldSelector.
 */
public class KubeListParams {

    protected String labelSelector = null;

    protected String fieldSelector = null;

    public void configure(Properties p) {
        // Each field's current value is passed as the fallback for its lookup.
        labelSelector = PropertiesConstants.getString(p, "labelSelector", labelSelector, true);
        fieldSelector = PropertiesConstants.getString(p, "fieldSelector", fieldSelector, true);
    }

    /**
     * Adds each selector that is set.
     */
    public void addParams(List<Pair> params, ApiClient apiClient) {
        // isNotEmpty treats null and "" alike, so an empty attribute adds no query parameter.
        if (StringUtils.isNotEmpty(labelSelector)) {
            params.add(new Pair("labelSelector", apiClient.parameterToString(labelSelector)));
        }
        if (StringUtils.isNotEmpty(fieldSelector)) {
            params.add(new Pair("fieldSelector", apiClient.parameterToString(fieldSelector)));
        }
    }
}
