/*
 * Requests a named API client without running any children, for its effect on KubeApiClients only.
 * The base path, token and id are resolved at execution time, and the value getClient returns is
 * discarded. Any exception is logged rather than rethrown, so a failed init does not stop the
 * script.
 */
package com.renrilia.kube.xscript;

import com.renrilia.kube.KubeApiClients;
import com.renrilia.settings.Properties;
import com.renrilia.settings.PropertiesConstants;
import com.renrilia.xscript.AbstractLogiclet;
import com.renrilia.xscript.ExecuteWatcher;
import com.renrilia.xscript.Logiclet;
import com.renrilia.xscript.LogicletContext;
import com.renrilia.xscript.annotation.AsLogiclet;
import com.renrilia.xscript.dom.XsObject;

import java.util.regex.Pattern;

@AsLogiclet(tag = "kube-client-init")
public class KubeClientInit extends AbstractLogiclet {

    protected String cid = "$kube.client";

    protected static Pattern pattern = Pattern.compile("(\\w+)://([^/:]+)(?::(\\d*))?([^#?]*)");

    protected String $basePath = null;

    protected String $token = null;

    /**
     * Defaults to "default", the same id the query and update logiclets fall back to when no
     * client is bound in the context.
     */
    protected String $kubeClientId = "default";

    public KubeClientInit(String tag, Logiclet p) {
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

    /**
     * The whole body is guarded, so failures, including those while resolving values, only produce
     * an error log entry.
     */
    protected void onExecute(XsObject root, XsObject current, LogicletContext ctx, ExecuteWatcher watcher) {
        try {
            String kubeClientId = PropertiesConstants.transform(ctx, $kubeClientId,
                    "default");
            String basePath = PropertiesConstants.transform(ctx, $basePath, null);
            String token = PropertiesConstants.transform(ctx, $token, null);
            KubeApiClients.getClient(basePath, token, kubeClientId);
        } catch (Exception ex) {
            LOG.error("Cannot init kube api client.", ex);
        }
    }

}
