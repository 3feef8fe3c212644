/*
 * Scopes a client to its children in the same way as the kubeconfig variant, but builds it from an
 * explicit API server base path and token. Base path, token and client id are kept raw at
 * configure time and resolved against the context on each execution, so they may reference
 * variables set earlier in the script. The client is set under cid, the children run, and the key
 * is removed afterwards.
 */
package com.renrilia.kube.xscript;

import com.renrilia.kube.KubeApiClients;
import com.renrilia.settings.Properties;
import com.renrilia.settings.PropertiesConstants;
import com.renrilia.xscript.ExecuteWatcher;
import com.renrilia.xscript.Logiclet;
import com.renrilia.xscript.LogicletContext;
import com.renrilia.xscript.annotation.AsLogiclet;
import com.renrilia.xscript.core.Segment;
import com.renrilia.xscript.dom.XsObject;

import io.kubernetes.client.openapi.ApiClient;

@AsLogiclet(tag = "kube-client-direct")
public class KubeClientDirect extends Segment {

    protected String cid = "$kube.client";

    /**
     * Unlike the kubeconfig variant these have no defaults; with nothing configured, null values
     * are passed to getClient.
     */
    protected String $basePath = null;

    protected String $token = null;

    protected String $kubeClientId = null;

    public KubeClientDirect(String tag, Logiclet p) {
        super(tag, p);
    }

    @Override
    public void configure(Properties p) {
        super.configure(p);

        cid = PropertiesConstants.getString(p, "cid", cid, true);

        $basePath = PropertiesConstants.getRaw(p, "basePath", $basePath);

        $kubeClientId = PropertiesConstants.getRaw(p, "kubeId", $kubeClientId);

        $token = PropertiesConstants.getRaw(p, "token", $token);
    }

    @Override
    protected void onExecute(XsObject root, XsObject current, LogicletContext ctx, ExecuteWatcher watcher) {
        String basePath = PropertiesConstants.transform(ctx, $basePath, null);
        String token = PropertiesConstants.transform(ctx, $token, null);
        String kubeClientId = PropertiesConstants.transform(ctx, $kubeClientId, null);
        ApiClient apiClient = KubeApiClients.getClient(basePath, token, kubeClientId);
        // A null client means the children do not run.
        if (apiClient != null) {
            try {
                ctx.setObject(cid, apiClient);
                super.onExecute(root, current, ctx, watcher);
            } finally {
                ctx.removeObject(cid);
            }
        }
    }
}
