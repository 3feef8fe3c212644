/*
 * Builds Kubernetes ApiClient instances from a kubeconfig file, from the in-cluster service
 * account, or from a base URL plus bearer token, and keeps them in a static concurrent map keyed
 * by id. Each variant that takes an id calls its builder counterpart and registers the result only
 * when the id is non-empty and a client was built. Default lookups use the registered "default"
 * entry first and then the library's global default client, so registering under DEFAULT changes
 * what every default lookup returns.
 */
package com.renrilia.kube;

import io.kubernetes.client.openapi.ApiClient;
import io.kubernetes.client.openapi.Configuration;
import io.kubernetes.client.util.ClientBuilder;
import io.kubernetes.client.util.KubeConfig;
import io.kubernetes.client.util.credentials.AccessTokenAuthentication;

import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Kubernetes API clients.
 */
public final class KubeApiClients {

    public static final String DEFAULT = "default";

    protected static Pattern pattern = Pattern.compile("(\\w+)://([^/:]+)(?::(\\d*))?([^#?]*)");

    protected static final Logger LOG = LoggerFactory.getLogger(KubeApiClients.class);

    /**
     * The map is shared by all callers, and registering an id that is already present replaces the
     * earlier client.
     */
    protected static Map<String, ApiClient> clients = new ConcurrentHashMap<>();

    private KubeApiClients() {
    }

    public static ApiClient getDefaultApiClient() {
        ApiClient client = clients.get(DEFAULT);
        return client != null ? client : Configuration.getDefaultApiClient();
    }

    public static ApiClient registerClient(String id, ApiClient client) {
        clients.put(id, client);
        return client;
    }

    public static ApiClient unregisterClient(String id) {
        return clients.remove(id);
    }

    /**
     * With defaultIsOk false, an unknown id yields null rather than the default client.
     */
    public static ApiClient getClient(String id, boolean defaultIsOk) {
        ApiClient client = clients.get(id);
        if (client == null) {
            return defaultIsOk ? getDefaultApiClient() : null;
        }
        return client;
    }

    public static ApiClient getClientFromCluster() {
        ApiClient apiClient = null;
        try {
            apiClient = ClientBuilder.oldCluster().build();
            LOG.info("Load kube config from cluster..");
        } catch (IOException ex) {
            // The failure is logged without the exception and reaches callers only as a null
            // return.
            LOG.error("Can not create api client from cluster..");
        }
        return apiClient;
    }

    public static ApiClient getClientFromCluster(String clientId) {
        ApiClient client = getClientFromCluster();
        if (StringUtils.isNotEmpty(clientId) && client != null) {
            registerClient(clientId, client);
        }
        return client;
    }

    public static ApiClient getClientFromConfig(String config, boolean tryCluster) {
        ApiClient apiClient = null;
        try {
            File file = new File(config);
            // Only a readable regular file is parsed. Otherwise the in-cluster fallback runs when
            // tryCluster is set and the service host variable is present, and null is returned
            // when neither applies.
            if (file.exists() && file.isFile() && file.canRead()) {
                try (FileReader reader = new FileReader(file)) {
                    apiClient = ClientBuilder.kubeconfig(KubeConfig.loadKubeConfig(reader)).build();
                }
                LOG.info("Load kube config from file:{}", config);
            } else {
                LOG.warn("Kube config file {} does not exist or can not be read.", config);
                if (tryCluster) {
                    if (isRunInCluster()) {
                        apiClient = getClientFromCluster();
                    }
                }
            }
        } catch (IOException ex) {
            LOG.error("Can not create api client from config file: {}", config);
        }
        return apiClient;
    }

    private static boolean isRunInCluster() {
        // Kubernetes sets this variable inside pods, so a non-empty value is taken to mean the
        // code runs in a cluster.
        String host = System.getenv("KUBERNETES_SERVICE_HOST");
        return StringUtils.isNotEmpty(host);
    }

    public static ApiClient getClientFromConfig(String config, boolean tryCluster, String clientId) {
        ApiClient client = getClientFromConfig(config, tryCluster);
        if (StringUtils.isNotEmpty(clientId) && client != null) {
            registerClient(clientId, client);
        }
        return client;
    }

    public static ApiClient getClient(String url, String token) {
        // http://kubernetes.docker.internal:6443/api/v1/nodes/
        Matcher matcher = pattern.matcher(url);
        if (matcher.find()) {
            if (StringUtils.isNotEmpty(token)) {
                ClientBuilder builder = new ClientBuilder();
                // The whole URL, including any path, becomes the client's base path.
                builder.setBasePath(url);
                builder.setAuthentication(new AccessTokenAuthentication(token));
                return builder.build();
            } else {
                LOG.error("Kube token is not valid");
            }

        } else {
            LOG.error("Kube base path is not valid:{}", url);
        }

        // Null is returned for a URL that does not match or an empty token, and the id-taking
        // overload then registers nothing.
        return null;
    }

    public static ApiClient getClient(String url, String token, String clientId) {
        ApiClient client = getClient(url, token);
        if (StringUtils.isNotEmpty(clientId) && client != null) {
            registerClient(clientId, client);
        }
        return client;
    }
}
