/*
 * Configures a new KubeListParams from the given Properties on each query and renders its pairs as
 * name=value; text, so the order and presence of the parameters can be compared as one string. The
 * cases show that selectors are added only when set, that placeholders resolve through the parent,
 * and that a child Properties does not pick up the selectors set on its parent.
 */
package com.renrilia.kube.util;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.renrilia.settings.Properties;

import io.kubernetes.client.openapi.ApiClient;
import io.kubernetes.client.openapi.Pair;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

/**
 * The selectors that become list query parameters.
 */
class KubeListParamsTest {

    private static String query(Properties p) {
        KubeListParams params = new KubeListParams();
        params.configure(p);
        List<Pair> pairs = new ArrayList<>();
        // A default ApiClient is enough here, since it only formats the values.
        params.addParams(pairs, new ApiClient());
        StringBuilder text = new StringBuilder();
        pairs.forEach(pair -> text.append(pair.getName()).append('=').append(pair.getValue()).append(';'));
        return text.toString();
    }

    @Test
    void addsOnlyTheSelectorsThatAreSet() {
        Properties parent = new Properties(null);
        parent.setValue("app", "web");
        Properties p = new Properties(parent);
        // With no selector set, no pair is added and the result is empty.
        assertEquals("", query(p));

        p.setValue("labelSelector", "app=${app}");
        // ${app} resolves to the value in the parent, giving app=web, and parameterToString leaves
        // the text unencoded.
        assertEquals("labelSelector=app=web;", query(p));

        p.setValue("fieldSelector", "metadata.name=a");
        // The label selector is always added before the field selector.
        assertEquals("labelSelector=app=web;fieldSelector=metadata.name=a;", query(p));

        Properties child = new Properties(p);
        // The child inherits p, yet neither selector is found, so these lookups read only the
        // Properties' own values.
        assertEquals("", query(child));
    }
}
