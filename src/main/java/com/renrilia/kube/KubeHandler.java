/*
 * Base for handlers that each turn one Kubernetes resource type into a controller. Subclasses
 * supply the list call and the object and list classes. build registers a shared informer under
 * the handler id and attaches the handler itself as the informer's event handler. It then builds a
 * controller whose watch queues name-keyed requests and whose reconciler is
 * CommonObjectReconciler. configure sets the id, worker count and list parameters, and it must run
 * before build, because the id names both the informer and the controller.
 */
package com.renrilia.kube;

import com.renrilia.kube.builder.ControllerBuilder;
import com.renrilia.kube.builder.ControllerWatchBuilder;
import com.renrilia.kube.informer.SharedInformerFactory;
import com.renrilia.kube.reconciler.CommonObjectReconciler;
import com.renrilia.kube.util.KubeListParams;
import com.renrilia.settings.Properties;
import com.renrilia.settings.PropertiesConstants;
import com.renrilia.settings.XmlElementProperties;
import com.renrilia.util.Configurable;
import com.renrilia.util.XMLConfigurable;

import io.kubernetes.client.common.KubernetesListObject;
import io.kubernetes.client.common.KubernetesObject;
import io.kubernetes.client.extended.controller.Controller;
import io.kubernetes.client.extended.controller.ControllerWatch;
import io.kubernetes.client.extended.controller.reconciler.Request;
import io.kubernetes.client.extended.workqueue.WorkQueue;
import io.kubernetes.client.informer.ResourceEventHandler;
import io.kubernetes.client.informer.SharedIndexInformer;
import io.kubernetes.client.openapi.ApiClient;
import io.kubernetes.client.util.CallGenerator;

import java.util.Objects;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Element;

/**
 * Kubernetes Handler.
 * @param <O> Kubernetes Object
 * @param <L> Kubernetes List Object
 */
public abstract class KubeHandler<O extends KubernetesObject, L extends KubernetesListObject>
        implements ResourceEventHandler<O>, XMLConfigurable, Configurable {

    protected static final Logger LOG = LoggerFactory.getLogger(KubeHandler.class);

    /** Handler id. */
    protected String id;

    /** Worker count. */
    protected int worker = 1;

    /** List parameters. */
    protected KubeListParams listParams = new KubeListParams();

    /**
     * Check if Handler is Ok.
     * @return ok=true,otherwise false.
     */
    public boolean isOk() {
        // Before configure runs, the id is null and this returns false.
        return StringUtils.isNotEmpty(id);
    }

    public String getId() {
        return this.id;
    }

    public void configure(Properties p) {
        // A missing id defaults to the concrete class name, so two unconfigured handlers of the
        // same class share one id.
        this.id = PropertiesConstants.getString(p, "id", this.getClass().getName());
        this.worker = PropertiesConstants.getInt(p, "worker", this.worker);
        this.listParams.configure(p);
    }

    public void configure(Element e, Properties p) {
        XmlElementProperties props = new XmlElementProperties(e, p);
        this.configure(props);
    }

    /**
     * Apply method.
     * @param workQueue Work queue
     * @return Controller Watch
     */
    protected ControllerWatch<O> apply(WorkQueue<Request> workQueue) {
        // Requests carry only the object name, not its namespace. Added and deleted objects
        // enqueue a request, while updates are filtered out and never reach the reconciler. An
        // object without metadata makes requireNonNull throw.
        return ControllerWatchBuilder
                .create(this.getObjClass(), workQueue)
                .withWorkQueueKeyFunc(obj -> new Request(Objects.requireNonNull(obj.getMetadata()).getName()))
                .withOnAddFilter(newObj -> true)
                .withOnUpdateFilter((oldObj, newObj) -> false)
                .withOnDeleteFilter((obj, stateUnknown) -> true)
                .build();
    }

    /**
     * Build Call Generator.
     * @param apiClient Api client
     * @return Call Generator
     */
    protected abstract CallGenerator buildCall(ApiClient apiClient);

    /**
     * Get Kubernetes Object.
     * @return Kubernetes Object class
     */
    protected abstract Class<O> getObjClass();

    /**
     * Get Kubernetes List Object.
     * @return Kubernetes List Object Class
     */
    protected abstract Class<L> getListObjClass();

    /**
     * Build Controller.
     * @param informerFactory Informer factory
     * @param apiClient Api client
     * @return Controller
     */
    public Controller build(SharedInformerFactory<O, L> informerFactory, ApiClient apiClient) {
        // The same id is used as the informer key, the watch key and the controller name, which
        // ties the three together.
        SharedIndexInformer<O> informer = informerFactory.sharedIndexInformerFor(this.getId(),
                buildCall(apiClient),
                this.getObjClass(),
                this.getListObjClass());
        informer.addEventHandler(this);
        // The controller's workers wait until this informer reports that its initial list has
        // synced; the worker count comes from configuration and defaults to 1.
        return ControllerBuilder.create(informerFactory)
                .watch(this.getId(), this::apply)
                .withReconciler(new CommonObjectReconciler())
                .withName(this.id)
                .withWorkerCount(this.worker)
                .withReadyFunc(informer::hasSynced)
                .build();
    }
}
