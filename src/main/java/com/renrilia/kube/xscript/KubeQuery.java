/*
 * Base for read logiclets: resolves which ApiClient to use, records the HTTP outcome in the
 * context and leaves the request itself to subclasses. The client is taken from the context key
 * pid, normally set by an enclosing client block; if that key is absent, a client is requested
 * from KubeApiClients by kubeId. Subclasses implement the client-taking onExecute and call
 * onSuperExecute to run the children without repeating client resolution.
 */
package com.renrilia.kube.xscript;

import com.renrilia.kube.KubeApiClients;
import com.renrilia.kube.util.KubeListParams;
import com.renrilia.settings.Properties;
import com.renrilia.settings.PropertiesConstants;
import com.renrilia.xscript.ExecuteWatcher;
import com.renrilia.xscript.Logiclet;
import com.renrilia.xscript.LogicletContext;
import com.renrilia.xscript.core.Segment;
import com.renrilia.xscript.dom.XsObject;

import io.kubernetes.client.openapi.ApiClient;

import okhttp3.Response;

import org.apache.commons.lang3.StringUtils;

public abstract class KubeQuery extends Segment {

    /**
     * Context key read for the client; it must equal the cid of the enclosing client block for the
     * client to be found.
     */
    protected String pid = "$kube.client";

    /**
     * Prefix for the outcome variables written by handleResult.
     */
    protected String $result = "$kube"; //$NON-NLS-1$

    /**
     * Filled from the same tag attributes during configure and passed to every query call.
     */
    protected KubeListParams listParams = new KubeListParams();

    protected String $path = null;

    protected String $kubeClientId = "default";

    protected KubeQuery(String tag, Logiclet p) {
        super(tag, p);
    }

    public KubeListParams getListParams() {
        return listParams;
    }

    @Override
    public void configure(Properties p) {
        super.configure(p);

        pid = PropertiesConstants.getString(p, "pid", pid, true);

        $path = PropertiesConstants.getRaw(p, "path", $path);

        $result = PropertiesConstants.getRaw(p, "id", $result);

        $kubeClientId = PropertiesConstants.getRaw(p, "kubeId", $kubeClientId);

        listParams.configure(p);
    }

    public String getApiPath(Properties ctx) {
        return PropertiesConstants.transform(ctx, $path, null);
    }

    public String getResultId(Properties ctx) {
        return PropertiesConstants.transform(ctx, $result, "$kube"); //$NON-NLS-1$
    }

    public String getCodeId(String resultId) {
        return String.format("%s.code", resultId); //$NON-NLS-1$
    }

    public String getReasonId(String resultId) {
        return String.format("%s.reason", resultId); //$NON-NLS-1$
    }

    /**
     * Writes three variables derived from the result id: with the default "$kube", a 404 response
     * sets $kube to false, $kube.code to 404 and $kube.reason to the status message. An empty id
     * disables this.
     */
    protected void handleResult(Properties ctx, Response response) {
        String resultId = getResultId(ctx);
        if (StringUtils.isNotEmpty(resultId)) {

            PropertiesConstants.setBoolean(ctx, resultId, response.isSuccessful());

            PropertiesConstants.setInt(ctx, getCodeId(resultId), response.code());

            PropertiesConstants.setString(ctx, getReasonId(resultId), response.message());
        }
    }

    @Override
    protected void onExecute(XsObject root, XsObject current, LogicletContext ctx, ExecuteWatcher watcher) {
        ApiClient client = (ApiClient) ctx.getObject(pid);
        // No client in the context: fall back to the client registered under kubeId, which is
        // "default" unless configured.
        if (client == null) {
            String clientId = PropertiesConstants.transform(ctx, $kubeClientId, "default");
            LOG.warn("Api client is null, api client [{}] is using.", clientId); //$NON-NLS-1$
            try {
                client = KubeApiClients.getClient(clientId, false);
            } catch (Exception ex) {
                LOG.error("Can not get default api client: {}", clientId, ex); //$NON-NLS-1$
            }
        }
        if (client != null) {
            onExecute(client, root, current, ctx, watcher);
        }
    }

    /**
     * Calls Segment's onExecute directly so the children run with the given document; a subclass
     * calling super.onExecute would instead re-enter the client lookup above.
     */
    protected void onSuperExecute(ApiClient client, XsObject root, XsObject current, LogicletContext ctx,
            ExecuteWatcher watcher) {
        super.onExecute(root, current, ctx, watcher);
    }

    protected abstract void onExecute(ApiClient client, XsObject root, XsObject current, LogicletContext ctx,
            ExecuteWatcher watcher);
}
