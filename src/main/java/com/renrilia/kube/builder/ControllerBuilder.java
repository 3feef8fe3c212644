/*
 * Builds one controller whose rate-limiting work queue is shared by the client library's builder
 * and by every watch added here, so the events each watch enqueues are the requests the
 * controller's workers take. watch() makes a ControllerWatch on that queue, looks up the informer
 * the factory holds under the given id and attaches the watch's event handler with its resync
 * period. The remaining methods hand their values to the library builder, and build() returns its
 * controller. The informer must already be registered under its id before watch() is called.
 */
package com.renrilia.kube.builder;

import com.renrilia.kube.informer.SharedInformerFactory;

import io.kubernetes.client.common.KubernetesObject;
import io.kubernetes.client.extended.controller.Controller;
import io.kubernetes.client.extended.controller.ControllerWatch;
import io.kubernetes.client.extended.controller.builder.DefaultControllerBuilder;
import io.kubernetes.client.extended.controller.reconciler.Reconciler;
import io.kubernetes.client.extended.controller.reconciler.Request;
import io.kubernetes.client.extended.workqueue.DefaultRateLimitingQueue;
import io.kubernetes.client.extended.workqueue.RateLimitingQueue;
import io.kubernetes.client.extended.workqueue.WorkQueue;
import io.kubernetes.client.informer.SharedIndexInformer;

import java.util.concurrent.Executors;
import java.util.function.Function;
import java.util.function.Supplier;

/**
 * Builds a controller whose work queue is fed by a watch on the informer registered under a
 * handler's id. The rest hands on to the client library's builder.
 */
public final class ControllerBuilder {

    private final SharedInformerFactory<?, ?> informerFactory;

    /**
     * Created with the builder and handed both to the library builder and to every watch getter,
     * so all watches feed the one queue the workers read; the single-thread executor is passed to
     * the queue's constructor.
     */
    private final RateLimitingQueue<Request> workQueue = new DefaultRateLimitingQueue<>(Executors.newSingleThreadExecutor());

    private final DefaultControllerBuilder builder;

    private ControllerBuilder(SharedInformerFactory<?, ?> informerFactory) {
        this.informerFactory = informerFactory;
        // The library builder gets the same queue instance, so requests added by the watch
        // handlers reach this controller's workers rather than a queue of the builder's own.
        this.builder = io.kubernetes.client.extended.controller.builder.ControllerBuilder
                .defaultBuilder(informerFactory).withWorkQueue(workQueue);
    }

    public static ControllerBuilder create(SharedInformerFactory<?, ?> informerFactory) {
        return new ControllerBuilder(informerFactory);
    }

    @SuppressWarnings("unchecked")
    public <O extends KubernetesObject> ControllerBuilder watch(String id,
            Function<WorkQueue<Request>, ControllerWatch<O>> controllerWatchGetter) {
        ControllerWatch<O> watch = controllerWatchGetter.apply(workQueue);
        // The factory is typed with wildcards, so the informer is cast to the watch's object type;
        // nothing here checks that the two types match.
        SharedIndexInformer<O> informer = (SharedIndexInformer<O>) informerFactory.getExistingSharedIndexInformer(id);
        if (informer == null) {
            // An unknown id fails at once instead of building a controller that never receives
            // events.
            throw new IllegalStateException("Missing informer " + id);
        }
        // The watch's Duration is converted to milliseconds because the informer takes its resync
        // period as a long.
        informer.addEventHandlerWithResyncPeriod(watch.getResourceEventHandler(), watch.getResyncPeriod().toMillis());
        return this;
    }

    public ControllerBuilder withReconciler(Reconciler reconciler) {
        builder.withReconciler(reconciler);
        return this;
    }

    public ControllerBuilder withName(String name) {
        builder.withName(name);
        return this;
    }

    public ControllerBuilder withWorkerCount(int workerCount) {
        builder.withWorkerCount(workerCount);
        return this;
    }

    public ControllerBuilder withReadyFunc(Supplier<Boolean> readyFunc) {
        builder.withReadyFunc(readyFunc);
        return this;
    }

    public Controller build() {
        return builder.build();
    }
}
