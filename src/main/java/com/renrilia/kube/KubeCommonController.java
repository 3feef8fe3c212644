/*
 * Binds the generic controller to CommonObject and CommonObjectList resources.
 */
package com.renrilia.kube;

import com.renrilia.kube.model.CommonObject;
import com.renrilia.kube.model.CommonObjectList;

public class KubeCommonController extends KubeController<CommonObject, CommonObjectList> {
}
