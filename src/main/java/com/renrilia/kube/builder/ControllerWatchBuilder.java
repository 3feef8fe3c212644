package com.renrilia.kube.builder;

import io.kubernetes.client.common.KubernetesObject;
import io.kubernetes.client.extended.controller.builder.ControllerBuilder;
import io.kubernetes.client.extended.controller.reconciler.Request;
import io.kubernetes.client.extended.workqueue.WorkQueue;

/**
 * Makes the client library's watch builder, which has the filters and key function a handler sets.
 */
public final class ControllerWatchBuilder {

    private ControllerWatchBuilder() {
    }

    public static <O extends KubernetesObject> io.kubernetes.client.extended.controller.builder.ControllerWatchBuilder<O>
            create(Class<O> objClass, WorkQueue<Request> workQueue) {
        return ControllerBuilder.controllerWatchBuilder(objClass, workQueue);
    }
}
