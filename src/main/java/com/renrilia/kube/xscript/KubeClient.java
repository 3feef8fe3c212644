/*
 * Binds a Kubernetes ApiClient built from a kubeconfig file into the script context while its
 * child logiclets run. configure reads the raw config path and client id once. onExecute resolves
 * them against the runtime context, obtains the client, publishes it under cid, runs the children
 * and then removes it. Query and update logiclets nested inside read that same context key to find
 * their client.
 */
package com.renrilia.kube.xscript;

import com.renrilia.kube.KubeApiClients;
import com.renrilia.kube.util.KubeUtil;
import com.renrilia.settings.Properties;
import com.renrilia.settings.PropertiesConstants;
import com.renrilia.settings.Settings;
import com.renrilia.xscript.ExecuteWatcher;
import com.renrilia.xscript.Logiclet;
import com.renrilia.xscript.LogicletContext;
import com.renrilia.xscript.annotation.AsLogiclet;
import com.renrilia.xscript.core.Segment;
import com.renrilia.xscript.dom.XsObject;

import io.kubernetes.client.openapi.ApiClient;

import org.apache.commons.lang3.StringUtils;

@AsLogiclet(tag = "kube-client")
public class KubeClient extends Segment {

    /**
     * Context key under which the client is stored; the "$kube.client" default matches the pid
     * that the query and update logiclets look up.
     */
    protected String cid = "$kube.client";

    protected String $config = KubeUtil.DFT_KUBE_CONFIG;

    protected String $kubeClientId = null;

    public KubeClient(String tag, Logiclet p) {
        super(tag, p);
    }

    @Override
    public void configure(Properties p) {
        super.configure(p);

        cid = PropertiesConstants.getString(p, "cid", cid, true);

        $kubeClientId = PropertiesConstants.getRaw(p, "kubeId", $kubeClientId);
        
        $config = PropertiesConstants.getRaw(p, "config", $config);

        // An explicitly empty config attribute falls back to the kube config under HOME taken from
        // the environment properties, with ".kube/config" as the fallback value.
        if (StringUtils.isEmpty($config)) {
            Properties system = Settings.getEnvProperties();
            $config = PropertiesConstants.transform(system, "${HOME}/.kube/config", ".kube/config");
        }
    }

    @Override
    protected void onExecute(XsObject root, XsObject current, LogicletContext ctx, ExecuteWatcher watcher) {
        String config = PropertiesConstants.transform(ctx, $config, KubeUtil.DFT_KUBE_CONFIG);
        String kubeClientId = PropertiesConstants.transform(ctx, $kubeClientId, null);
        ApiClient apiClient = KubeApiClients.getClientFromConfig(config, true, kubeClientId);
        // When no client is returned, the children are skipped entirely.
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
