package com.renrilia.kube.controller;

import com.renrilia.kube.informer.SharedInformerFactory;

import io.kubernetes.client.common.KubernetesListObject;
import io.kubernetes.client.common.KubernetesObject;
import io.kubernetes.client.extended.controller.Controller;

/**
 * Runs the controllers after starting every informer of the factory, and shuts both down.
 * @param <O> Kubernetes Object
 * @param <L> Kubernetes List Object
 */
public class ControllerManager<O extends KubernetesObject, L extends KubernetesListObject>
        extends io.kubernetes.client.extended.controller.ControllerManager {

    public ControllerManager(SharedInformerFactory<O, L> informerFactory, Controller... controllers) {
        super(informerFactory, controllers);
    }
}
