/*
 * Lists Kubernetes objects at the resolved path and runs the child logiclets once per returned
 * item. After the status is recorded, a successful response is deserialized into a
 * CommonObjectList. Each item is wrapped as its own "root" JSON document, so inside the loop the
 * children see one object at a time rather than the whole list. The break attribute is
 * re-evaluated after every item, which lets a child stop the iteration by setting a context
 * variable.
 */
package com.renrilia.kube.xscript;

import com.renrilia.kube.model.CommonObject;
import com.renrilia.kube.model.CommonObjectList;
import com.renrilia.kube.util.KubeUtil;
import com.renrilia.settings.Properties;
import com.renrilia.settings.PropertiesConstants;
import com.renrilia.xscript.ExecuteWatcher;
import com.renrilia.xscript.Logiclet;
import com.renrilia.xscript.LogicletContext;
import com.renrilia.xscript.annotation.AsLogiclet;
import com.renrilia.xscript.dom.XsObject;
import com.renrilia.xscript.dom.json.JsonObject;

import io.kubernetes.client.openapi.ApiClient;
import io.kubernetes.client.openapi.ApiException;

import java.io.IOException;
import java.util.List;

import okhttp3.Response;

import org.apache.commons.lang3.StringUtils;

@AsLogiclet(tag = "kube-list")
public class KubeList extends KubeQuery {

    /**
     * Raw expression, not a fixed flag; "false" means iterate over all items unless it references
     * a variable that changes.
     */
    protected String $break = "false";

    public KubeList(String tag, Logiclet p) {
        super(tag, p);
    }

    @Override
    public void configure(Properties p) {
        super.configure(p);

        $break = PropertiesConstants.getRaw(p, "break", $break);
    }

    @Override
    protected void onExecute(ApiClient client, XsObject root, XsObject current, LogicletContext ctx,
            ExecuteWatcher watcher) {

        String path = getApiPath(ctx);
        if (StringUtils.isNotEmpty(path)) {
            try (Response response = KubeUtil.queryCall(client, path, getListParams(), ctx).execute()) {
                handleResult(ctx, response);
                if (response.isSuccessful()) {
                    onSuccess(client, response, ctx, watcher);
                }
            } catch (IOException | ApiException ex) {
                LOG.error("Kube api call failed: {}", path, ex); //$NON-NLS-1$
            }
        } else {
            LOG.warn("Kube path is null, ignored."); //$NON-NLS-1$
        }
    }

    /**
     * Runs only after a 2xx status; an ApiException from deserialization propagates to the
     * caller's catch, where it is logged.
     */
    protected void onSuccess(ApiClient client, Response response, LogicletContext ctx, ExecuteWatcher watcher)
            throws ApiException {
        CommonObjectList data = client.handleResponse(response, CommonObjectList.class);
        if (data != null) {
            List<CommonObject> list = data.getItems();
            for (CommonObject obj : list) {
                XsObject newDoc = new JsonObject("root", obj);
                onSuperExecute(client, newDoc, newDoc, ctx, watcher);

                // Evaluated after the children have run for the current item, so an item that sets
                // the flag is still fully processed; e.g. with break="${found}" and a child
                // setting found to true on the second of five items, items three to five are
                // skipped.
                boolean toBreak = PropertiesConstants.transform(ctx, $break, false);
                if (toBreak) {
                    break;
                }
            }
        }
    }

}
