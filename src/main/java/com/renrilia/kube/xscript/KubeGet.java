/*
 * Fetches a single Kubernetes object from the resolved path and runs the child logiclets with that
 * object as their document. The request status is written to the context first. On a 2xx response
 * the body is deserialized into a CommonObject, wrapped as a JSON document named "root", and
 * handed to the children as both root and current.
 */
package com.renrilia.kube.xscript;

import com.renrilia.kube.model.CommonObject;
import com.renrilia.kube.util.KubeUtil;
import com.renrilia.xscript.ExecuteWatcher;
import com.renrilia.xscript.Logiclet;
import com.renrilia.xscript.LogicletContext;
import com.renrilia.xscript.annotation.AsLogiclet;
import com.renrilia.xscript.dom.XsObject;
import com.renrilia.xscript.dom.json.JsonObject;

import io.kubernetes.client.openapi.ApiClient;
import io.kubernetes.client.openapi.ApiException;

import java.io.IOException;

import okhttp3.Response;

import org.apache.commons.lang3.StringUtils;

@AsLogiclet(tag = "kube-get")
public class KubeGet extends KubeQuery {

    public KubeGet(String tag, Logiclet p) {
        super(tag, p);
    }

    @Override
    protected void onExecute(ApiClient client, XsObject root, XsObject current, LogicletContext ctx,
            ExecuteWatcher watcher) {

        String path = getApiPath(ctx);
        if (StringUtils.isNotEmpty(path)) {
            // Try-with-resources closes the response in every case; the list parameters configured
            // from the tag attributes are passed along as well.
            try (Response response = KubeUtil.queryCall(client, path, getListParams(), ctx).execute()) {
                // Status is recorded before the success check, so scripts can inspect code and
                // reason even when the call failed.
                handleResult(ctx, response);
                if (response.isSuccessful()) {
                    CommonObject obj = client.handleResponse(response, CommonObject.class);
                    if (obj != null) {
                        XsObject newDoc = new JsonObject("root", obj);
                        onSuperExecute(client, newDoc, newDoc, ctx, watcher);
                    }
                }
            } catch (IOException | ApiException ex) {
                LOG.error("Kube api call failed: {}", path, ex); //$NON-NLS-1$
            }
        } else {
            LOG.warn("Kube path is null, ignored."); //$NON-NLS-1$
        }
    }

}
