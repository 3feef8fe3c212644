/*
 * Handles events for the Kubernetes resource collection at a configured API path by handing each
 * object to an optional script built from the handler's XML element. configure(Element,
 * Properties) reads the "path" property through configure(Properties) and compiles the on-add,
 * on-update, on-delete and on-stock children, and isOk stays false while the path is empty.
 * buildCall returns a generator whose requests come from listCall, a GET carrying list and watch
 * query parameters. Each event callback puts the object under "$current" in a JSON document, runs
 * the matching script with a fresh context, and logs any failure instead of propagating it.
 */
package com.renrilia.kube.handler;

import com.renrilia.json.JsonFactory;
import com.renrilia.kube.KubeHandler;
import com.renrilia.kube.model.CommonObject;
import com.renrilia.kube.model.CommonObjectList;
import com.renrilia.kube.util.KubeListParams;
import com.renrilia.settings.Properties;
import com.renrilia.settings.PropertiesConstants;
import com.renrilia.settings.Settings;
import com.renrilia.settings.XmlElementProperties;
import com.renrilia.util.XmlTools;
import com.renrilia.xscript.Logiclet;
import com.renrilia.xscript.LogicletContext;
import com.renrilia.xscript.Script;
import com.renrilia.xscript.dom.XsObject;
import com.renrilia.xscript.dom.json.JsonObject;

import io.kubernetes.client.openapi.ApiClient;
import io.kubernetes.client.openapi.ApiException;
import io.kubernetes.client.openapi.Pair;
import io.kubernetes.client.util.CallGenerator;
import io.kubernetes.client.util.CallGeneratorParams;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import okhttp3.Call;

import org.apache.commons.lang3.StringUtils;
import org.w3c.dom.Element;

/**
 * Common kubernetes resource event handler.
 *
 */
public class CommonHandler extends KubeHandler<CommonObject, CommonObjectList> {

	/**
	 * Root key under which every callback stores the event's object, so scripts find the current
	 * resource at this name.
	 */
	protected static final String CURRENT_OBJ_CID = "$current";

	/**
	 * API path of the resource collection, read from the "path" property; it defaults to empty,
	 * which makes isOk return false.
	 */
	protected String servicePath;
	// on-add script
	protected Logiclet onAdd = null;
	// on-update script
	protected Logiclet onUpdate = null;
	// on-delete script
	protected Logiclet onDelete = null;
	// on-stock script
	protected Logiclet onStock = null;

	/**
	 * Used here only to serialize objects into error log messages.
	 */
	protected JsonFactory jsonFactory = (JsonFactory) Settings.getToolkit(JsonFactory.class);

	@Override
	public boolean isOk() {
		return super.isOk() && StringUtils.isNotEmpty(servicePath);
	}

	@Override
	public void configure(Properties p) {
		super.configure(p);
		// A missing "path" yields an empty string rather than an error, and the handler then
		// reports itself not ok.
		servicePath = PropertiesConstants.getString(p, "path", "");
	}

	/**
	 * Configure event handler
	 */
	@Override
	public void configure(Element e, Properties p) {

		XmlElementProperties xmlElementProperties = new XmlElementProperties(e, p);

		// The same wrapper is later passed to every Script.create call, so the handler and its
		// scripts read the same properties.
		configure(xmlElementProperties);

		// Each script child is optional; when one is absent its field stays null and the matching
		// event is silently ignored.
		Element elem = XmlTools.getFirstElementByPath(e, "on-add");
		if (elem != null) {
			onAdd = Script.create(elem, xmlElementProperties);
		}

		elem = XmlTools.getFirstElementByPath(e, "on-update");
		if (elem != null) {
			onUpdate = Script.create(elem, xmlElementProperties);
		}

		elem = XmlTools.getFirstElementByPath(e, "on-delete");
		if (elem != null) {
			onDelete = Script.create(elem, xmlElementProperties);
		}

		elem = XmlTools.getFirstElementByPath(e, "on-stock");
		if (elem != null) {
			onStock = Script.create(elem, xmlElementProperties);
		}

	}

	@Override
	protected CallGenerator buildCall(ApiClient apiClient) {
		// servicePath and listParams are read when each call is generated, not when buildCall
		// runs.
		return (params) -> {

			return listCall(apiClient, servicePath, listParams, params);

		};

	}

	@Override
	protected Class<CommonObject> getObjClass() {
		return CommonObject.class;
	}

	@Override
	protected Class<CommonObjectList> getListObjClass() {
		return CommonObjectList.class;
	}

	@Override
	public void onAdd(CommonObject obj) {

		String kind = obj.getKind();

		// objects without a kind are passed to the on-stock script
		if (StringUtils.isEmpty(kind)) {
			if (onStock != null) {
				// A new context per event keeps script state from carrying between events; any
				// exception is logged with the object's JSON and not rethrown.
				LogicletContext logicletContext = new LogicletContext(Settings.get());
				try {
					Map<String, Object> root = new HashMap<>();
					root.put(CURRENT_OBJ_CID, obj);
					// The document root holds only "$current", and it is passed as both arguments
					// to execute.
					XsObject doc = new JsonObject("root", root);
					onStock.execute(doc, doc, logicletContext, null);
				} catch (Exception ex) {
					LOG.error("Failed to process on-stock event.data={}", jsonFactory.toJsonString(obj), ex);
				}
			}
		} else {

			if (onAdd != null) {
				LogicletContext logicletContext = new LogicletContext(Settings.get());
				try {
					Map<String, Object> root = new HashMap<>();
					root.put(CURRENT_OBJ_CID, obj);
					XsObject doc = new JsonObject("root", root);
					onAdd.execute(doc, doc, logicletContext, null);
				} catch (Exception ex) {
					LOG.error("Failed to process on-add event.data={}", jsonFactory.toJsonString(obj), ex);
				}
			}

		}

	}

	@Override
	public void onUpdate(CommonObject oldObj, CommonObject newObj) {

		if (onUpdate != null) {
			LogicletContext logicletContext = new LogicletContext(Settings.get());
			try {
				Map<String, Object> root = new HashMap<>();
				root.put(CURRENT_OBJ_CID, newObj);
				// The previous state goes under "$old" beside the new one under "$current"; the
				// error log below records only the new object.
				root.put("$old", oldObj);
				XsObject doc = new JsonObject("root", root);
				onUpdate.execute(doc, doc, logicletContext, null);
			} catch (Exception ex) {
				LOG.error("Failed to process on-update event.data={}", jsonFactory.toJsonString(newObj), ex);
			}
		}
	}

	@Override
	public void onDelete(CommonObject obj, boolean deletedFinalStateUnknown) {

		if (onDelete != null) {
			LogicletContext logicletContext = new LogicletContext(Settings.get());
			try {
				Map<String, Object> root = new HashMap<>();
				root.put(CURRENT_OBJ_CID, obj);
				// The flag is stored as the string "true" or "false", not as a Boolean.
				root.put("$deletedFinalStateUnknown", Boolean.toString(deletedFinalStateUnknown));
				XsObject doc = new JsonObject("root", root);
				onDelete.execute(doc, doc, logicletContext, null);
			} catch (Exception ex) {
				LOG.error("Failed to process on-delete event.data={}", jsonFactory.toJsonString(obj), ex);
			}
		}

	}

	/**
	 * Builds a GET request for path. Query parameters from params come first when params is
	 * non-null, then resourceVersion only if non-empty, and timeoutSeconds and watch only if
	 * non-null. For example, resourceVersion "100", timeoutSeconds 300 and watch true append
	 * resourceVersion=100, timeoutSeconds=300 and watch=true after the list parameters.
	 */
	protected Call listCall(ApiClient apiClient, String path, KubeListParams params,
			CallGeneratorParams callGeneratorParams) throws ApiException {

		List<Pair> localVarQueryParams = new ArrayList<>();
		List<Pair> localVarCollectionQueryParams = new ArrayList<>();
		if (params != null) {
			params.addParams(localVarQueryParams, apiClient);
		}
		if (StringUtils.isNotEmpty(callGeneratorParams.resourceVersion)) {
			localVarQueryParams.add(
					new Pair("resourceVersion", apiClient.parameterToString(callGeneratorParams.resourceVersion)));
		}
		if (callGeneratorParams.timeoutSeconds != null) {
			localVarQueryParams.add(
					new Pair("timeoutSeconds", apiClient.parameterToString(callGeneratorParams.timeoutSeconds)));
		}
		if (callGeneratorParams.watch != null) {
			localVarQueryParams
					.add(new Pair("watch", apiClient.parameterToString(callGeneratorParams.watch)));
		}

		Map<String, String> localVarHeaderParams = new HashMap<>();
		Map<String, String> localVarCookieParams = new HashMap<>();

		Map<String, Object> localVarFormParams = new HashMap<>();

		// The streaming types let the same request serve watch responses as well as plain list
		// results.
		final String[] localVarAccepts = { "application/json", "application/yaml",
				"application/vnd.kubernetes.protobuf", "application/json;stream=watch",
				"application/vnd.kubernetes.protobuf;stream=watch" };
		final String localVarAccept = apiClient.selectHeaderAccept(localVarAccepts);
		if (localVarAccept != null) {
			localVarHeaderParams.put("Accept", localVarAccept);
		}

		// No content types are offered because the GET request carries no body.
		final String[] localVarContentTypes = {};
		final String localVarContentType = apiClient.selectHeaderContentType(localVarContentTypes);
		localVarHeaderParams.put("Content-Type", localVarContentType);

		// Names the authentication scheme the client applies to this request.
		String[] localVarAuthNames = new String[] { "BearerToken" };
		return apiClient.buildCall(null, path, "GET", localVarQueryParams, localVarCollectionQueryParams, null,
				localVarHeaderParams, localVarCookieParams, localVarFormParams, localVarAuthNames, null);
	}
}
