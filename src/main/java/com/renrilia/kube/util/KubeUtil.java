package com.renrilia.kube.util;

import com.renrilia.settings.Properties;

import io.kubernetes.client.openapi.ApiClient;
import io.kubernetes.client.openapi.ApiException;
import io.kubernetes.client.openapi.Pair;

import java.nio.charset.StandardCharsets;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import okhttp3.Call;

/**
 * Builds the calls of the script steps.
 */
public final class KubeUtil {

    /** The kubeconfig file that kubectl reads by default. */
    public static final String DFT_KUBE_CONFIG = Paths.get(System.getProperty("user.home"), ".kube", "config").toString();

    private KubeUtil() {
    }

    /**
     * A GET of path with the list parameters.
     */
    public static Call queryCall(ApiClient client, String path, KubeListParams listParams, Properties ctx)
            throws ApiException {
        List<Pair> queryParams = new ArrayList<>();
        if (listParams != null) {
            listParams.addParams(queryParams, client);
        }
        return buildCall(client, "GET", path, queryParams, null, "application/json");
    }

    /**
     * A POST, PUT or DELETE without a body.
     */
    public static Call updateCall(ApiClient client, String method, String path, Properties ctx)
            throws ApiException {
        return buildCall(client, method, path, new ArrayList<>(), null, "application/json");
    }

    /**
     * A POST, PUT or DELETE whose body is a Map sent as JSON, or a text sent as written.
     */
    public static Call updateCall(ApiClient client, String method, String path, Properties ctx, Object body)
            throws ApiException {
        return buildCall(client, method, path, new ArrayList<>(), body, "application/json");
    }

    /**
     * A PATCH whose body is a JSON merge patch.
     */
    public static Call patchCall(ApiClient client, String method, String path, Properties ctx, Object body)
            throws ApiException {
        return buildCall(client, method, path, new ArrayList<>(), body, "application/merge-patch+json");
    }

    private static Call buildCall(ApiClient client, String method, String path, List<Pair> queryParams,
            Object body, String contentType) throws ApiException {
        Map<String, String> headerParams = new HashMap<>();
        headerParams.put("Accept", "application/json");
        headerParams.put("Content-Type", contentType);
        // serialize would quote a String as JSON, while its bytes go as written.
        Object content = body instanceof String text ? text.getBytes(StandardCharsets.UTF_8) : body;
        return client.buildCall(null, path, method, queryParams, new ArrayList<>(), content, headerParams,
                new HashMap<>(), new HashMap<>(), new String[] { "BearerToken" }, null);
    }
}
