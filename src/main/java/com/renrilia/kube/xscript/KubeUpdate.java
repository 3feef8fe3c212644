/*
 * Sends write requests (create, replace, patch, delete) to the Kubernetes API and records the
 * outcome in the context. The abstract base resolves the client the same way the read logiclets do
 * and resolves the path. It then asks the subclass for the HTTP method and a body, builds the call
 * and executes it. Each nested class supplies only the method, the body and, for patch, how the
 * call is built. JSON variants build the body by running their children against an empty map, text
 * variants take it from a content attribute, and delete sends no body.
 */
package com.renrilia.kube.xscript;

import com.renrilia.kube.KubeApiClients;
import com.renrilia.kube.util.KubeUtil;
import com.renrilia.settings.Properties;
import com.renrilia.settings.PropertiesConstants;
import com.renrilia.xscript.ExecuteWatcher;
import com.renrilia.xscript.Logiclet;
import com.renrilia.xscript.LogicletContext;
import com.renrilia.xscript.annotation.AsLogiclet;
import com.renrilia.xscript.core.Segment;
import com.renrilia.xscript.dom.XsObject;
import com.renrilia.xscript.dom.json.JsonObject;

import io.kubernetes.client.openapi.ApiClient;
import io.kubernetes.client.openapi.ApiException;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import okhttp3.Call;
import okhttp3.Response;

import org.apache.commons.lang3.StringUtils;

public abstract class KubeUpdate extends Segment {

    /**
     * Context key holding the client bound by an enclosing client block.
     */
    protected String pid = "$kube.client";

    /**
     * Outcome prefix; handleResult sets the flag and the ".code" and ".reason" variables under it.
     */
    protected String $result = "$kube";

    /**
     * Raw path expression, resolved per execution; a null or empty result skips the request.
     */
    protected String $path = null;

    /**
     * Client id used only when nothing is bound under pid.
     */
    protected String $kubeClientId = "default";

    protected KubeUpdate(String tag, Logiclet p) {
        super(tag, p);
    }

    @Override
    public void configure(Properties p) {
        super.configure(p);

        pid = PropertiesConstants.getString(p, "pid", pid, true);

        $result = PropertiesConstants.getRaw(p, "id", $result);

        $path = PropertiesConstants.getRaw(p, "path", $path);

        $kubeClientId = PropertiesConstants.getRaw(p, "kubeId", $kubeClientId);
    }

    public String getApiPath(Properties ctx) {
        return PropertiesConstants.transform(ctx, $path, null);
    }

    public String getResultId(Properties ctx) {
        return PropertiesConstants.transform(ctx, $result, "$kube");
    }

    public String getCodeId(String resultId) {
        return String.format("%s.code", resultId);
    }

    public String getReasonId(String resultId) {
        return String.format("%s.reason", resultId);
    }

    /**
     * Same scheme as the read logiclets: e.g. id="created" and a 201 response yield created=true,
     * created.code=201 and created.reason set to the status message; an empty id writes nothing.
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
        // Without a bound client, fall back to the one held for kubeId; a failure is logged and
        // leaves client null.
        if (client == null) {

            String clientId = PropertiesConstants.transform(ctx, $kubeClientId, "default");
            LOG.warn("Api client is null, api client [{}] is using.", clientId); //$NON-NLS-1$

            try {
                client = KubeApiClients.getClient(clientId, false);
            } catch (Exception ex) {
                LOG.error("Can not get default api client: {}", clientId, ex); //$NON-NLS-1$
            }
        }

        // With no client from either source the update is skipped.
        if (client != null) {
            onExecute(client, root, current, ctx, watcher);
        }
    }

    /**
     * Order matters: the body is built first, which for JSON variants runs the children, and only
     * then is the call built and executed.
     */
    protected void onExecute(ApiClient client, XsObject root, XsObject current, LogicletContext ctx,
            ExecuteWatcher watcher) {

        String path = getApiPath(ctx);
        if (StringUtils.isNotEmpty(path)) {

            // May be null, for Delete or when text content resolves to nothing.
            Object body = createBody(client, root, current, ctx, watcher);
            // The response is closed by try-with-resources.
            try (Response response = buildCall(client, getHttpMethod(ctx), path, ctx, body).execute()) {
                // The outcome is recorded before the success check, so failed writes still expose
                // their status code.
                handleResult(ctx, response);
                if (response.isSuccessful()) {
                    // Called only for 2xx responses; with a null return type the parsed value is
                    // not used.
                    client.handleResponse(response, null);
                }
            } catch (IOException | ApiException ex) {
                LOG.error("Kube api call failed: {}", path, ex); //$NON-NLS-1$
            }
        } else {
            LOG.warn("Kube path is null, ignored."); //$NON-NLS-1$
        }
    }

    /**
     * A null body selects the updateCall overload without a body, a non-null one the overload that
     * sends it; patch variants override this.
     */
    protected Call buildCall(ApiClient client, String method, String path, Properties ctx, Object body)
            throws ApiException {
        if (body == null) {
            return KubeUtil.updateCall(client, method, path, ctx);
        } else {
            return KubeUtil.updateCall(client, method, path, ctx, body);
        }
    }

    /**
     * Runs the children through Segment directly, skipping the client lookup in this class's
     * onExecute.
     */
    protected void onSuperExecute(ApiClient client, XsObject root, XsObject current, LogicletContext ctx,
            ExecuteWatcher watcher) {
        super.onExecute(root, current, ctx, watcher);
    }

    /**
     * Each variant returns a constant verb; ctx is available for overrides that choose the method
     * at runtime.
     */
    protected abstract String getHttpMethod(Properties ctx);

    /**
     * Called once per execution before the request; a null return means no body.
     */
    protected abstract Object createBody(ApiClient client, XsObject root, XsObject current, LogicletContext ctx,
            ExecuteWatcher watcher);

    /**
     * POST with a body assembled by the children.
     */
    @AsLogiclet(tag = "kube-post-json")
    public static class PostByJson extends KubeUpdate {

        public PostByJson(String tag, Logiclet p) {
            super(tag, p);
        }

        @Override
        protected Object createBody(ApiClient client, XsObject root, XsObject current, LogicletContext ctx,
                ExecuteWatcher watcher) {
            // An empty map, wrapped as document "root" so the children can add fields; the map
            // handed to the JsonObject is what gets sent.
            Map<String, Object> jsonData = new HashMap<>();
            XsObject newDoc = new JsonObject("root", jsonData);
            onSuperExecute(client, newDoc, newDoc, ctx, watcher);
            return jsonData;
        }

        @Override
        protected String getHttpMethod(Properties ctx) {
            return "POST";
        }
    }

    /**
     * POST with a body taken from the content attribute.
     */
    @AsLogiclet(tag = "kube-post-text")
    public static class PostByText extends KubeUpdate {

        protected String $content = null;

        /**
         * When true, the resolved content is treated as a context variable name, not as the body
         * itself.
         */
        protected boolean ref = false;

        public PostByText(String tag, Logiclet p) {
            super(tag, p);
        }

        @Override
        public void configure(Properties p) {
            super.configure(p);

            $content = PropertiesConstants.getRaw(p, "content", $content);

            ref = PropertiesConstants.getBoolean(p, "ref", ref, true);
        }

        @Override
        protected String getHttpMethod(Properties ctx) {
            return "POST";
        }

        @Override
        protected Object createBody(ApiClient client, XsObject root, XsObject current, LogicletContext ctx,
                ExecuteWatcher watcher) {
            String content = PropertiesConstants.transform(ctx, $content, null);
            // E.g. content="manifest" with ref=true sends the value of the context variable
            // "manifest"; if that variable is missing the body is null and buildCall sends no
            // body. With ref=false the resolved content string itself is sent.
            return ref ? PropertiesConstants.getString(ctx, content, null) : content;
        }
    }

    /**
     * PUT counterpart of PostByJson, replacing a resource with a body built by the children.
     */
    @AsLogiclet(tag = "kube-put-json")
    public static class PutByJson extends KubeUpdate {

        public PutByJson(String tag, Logiclet p) {
            super(tag, p);
        }

        @Override
        protected Object createBody(ApiClient client, XsObject root, XsObject current, LogicletContext ctx,
                ExecuteWatcher watcher) {
            Map<String, Object> jsonData = new HashMap<>();
            XsObject newDoc = new JsonObject("root", jsonData);
            // The children fill jsonData through the wrapper before it is returned.
            onSuperExecute(client, newDoc, newDoc, ctx, watcher);
            return jsonData;
        }

        @Override
        protected String getHttpMethod(Properties ctx) {
            return "PUT";
        }
    }

    /**
     * PUT with a body from the content attribute; ref works as in PostByText.
     */
    @AsLogiclet(tag = "kube-put-text")
    public static class PutByText extends KubeUpdate {

        protected String $content = null;

        protected boolean ref = false;

        public PutByText(String tag, Logiclet p) {
            super(tag, p);
        }

        @Override
        public void configure(Properties p) {
            super.configure(p);

            $content = PropertiesConstants.getRaw(p, "content", $content);

            ref = PropertiesConstants.getBoolean(p, "ref", ref, true);
        }

        @Override
        protected String getHttpMethod(Properties ctx) {
            return "PUT";
        }

        @Override
        protected Object createBody(ApiClient client, XsObject root, XsObject current, LogicletContext ctx,
                ExecuteWatcher watcher) {
            String content = PropertiesConstants.transform(ctx, $content, null);
            return ref ? PropertiesConstants.getString(ctx, content, null) : content;
        }
    }

    /**
     * PATCH with a body built by the children.
     */
    @AsLogiclet(tag = "kube-patch-json")
    public static class PatchByJson extends KubeUpdate {

        public PatchByJson(String tag, Logiclet p) {
            super(tag, p);
        }

        @Override
        protected Object createBody(ApiClient client, XsObject root, XsObject current, LogicletContext ctx,
                ExecuteWatcher watcher) {
            Map<String, Object> jsonData = new HashMap<>();
            XsObject newDoc = new JsonObject("root", jsonData);
            onSuperExecute(client, newDoc, newDoc, ctx, watcher);
            return jsonData;
        }

        @Override
        protected String getHttpMethod(Properties ctx) {
            return "PATCH";
        }

        /**
         * Always uses patchCall, even for a null body, instead of the base class's choice between
         * the two updateCall forms.
         */
        @Override
        protected Call buildCall(ApiClient client, String method, String path, Properties ctx, Object body)
                throws ApiException {
            return KubeUtil.patchCall(client, method, path, ctx, body);
        }

    }

    /**
     * PATCH with a body from content, resolved as in PostByText.
     */
    @AsLogiclet(tag = "kube-patch-text")
    public static class PatchByText extends KubeUpdate {

        protected String $content = null;

        protected boolean ref = false;

        public PatchByText(String tag, Logiclet p) {
            super(tag, p);
        }

        @Override
        public void configure(Properties p) {
            super.configure(p);

            $content = PropertiesConstants.getRaw(p, "content", $content);

            ref = PropertiesConstants.getBoolean(p, "ref", ref, true);
        }

        @Override
        protected String getHttpMethod(Properties ctx) {
            return "PATCH";
        }

        @Override
        protected Object createBody(ApiClient client, XsObject root, XsObject current, LogicletContext ctx,
                ExecuteWatcher watcher) {
            String content = PropertiesConstants.transform(ctx, $content, null);
            return ref ? PropertiesConstants.getString(ctx, content, null) : content;
        }

        @Override
        protected Call buildCall(ApiClient client, String method, String path, Properties ctx, Object body)
                throws ApiException {
            // As in PatchByJson, a null body also goes through patchCall.
            return KubeUtil.patchCall(client, method, path, ctx, body);
        }
    }

    /**
     * DELETE with no body; its children are never run because nothing here calls onSuperExecute.
     */
    @AsLogiclet(tag = "kube-delete")
    public static class Delete extends KubeUpdate {

        public Delete(String tag, Logiclet p) {
            super(tag, p);
        }

        @Override
        protected String getHttpMethod(Properties ctx) {
            return "DELETE";
        }

        @Override
        protected Object createBody(ApiClient client, XsObject root, XsObject current, LogicletContext ctx,
                ExecuteWatcher watcher) {
            // Null makes buildCall use the updateCall overload without a body.
            return null;
        }

    }

}
