/*
 * Gathers controllers in the order they are added and, on build(), passes them with the informer
 * factory to a new ControllerManager. Each build() call makes a new manager on the same factory.
 */
package com.renrilia.kube.builder;

import com.renrilia.kube.controller.ControllerManager;
import com.renrilia.kube.informer.SharedInformerFactory;

import io.kubernetes.client.common.KubernetesListObject;
import io.kubernetes.client.common.KubernetesObject;
import io.kubernetes.client.extended.controller.Controller;

import java.util.ArrayList;
import java.util.List;

/**
 * Collects the controllers of a manager.
 * @param <O> Kubernetes Object
 * @param <L> Kubernetes List Object
 */
public final class ControllerManagerBuilder<O extends KubernetesObject, L extends KubernetesListObject> {

    private final SharedInformerFactory<O, L> informerFactory;

    /**
     * Kept in insertion order; duplicates are not rejected.
     */
    private final List<Controller> controllers = new ArrayList<>();

    private ControllerManagerBuilder(SharedInformerFactory<O, L> informerFactory) {
        this.informerFactory = informerFactory;
    }

    public static <O extends KubernetesObject, L extends KubernetesListObject> ControllerManagerBuilder<O, L> create(
            SharedInformerFactory<O, L> informerFactory) {
        return new ControllerManagerBuilder<>(informerFactory);
    }

    public ControllerManagerBuilder<O, L> addController(Controller controller) {
        controllers.add(controller);
        return this;
    }

    public ControllerManager<O, L> build() {
        // The list is copied into a new array, so controllers added after build() do not reach a
        // manager that has already been built.
        return new ControllerManager<>(informerFactory, controllers.toArray(new Controller[0]));
    }
}
