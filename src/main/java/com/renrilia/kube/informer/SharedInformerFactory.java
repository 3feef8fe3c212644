package com.renrilia.kube.informer;

import io.kubernetes.client.common.KubernetesListObject;
import io.kubernetes.client.common.KubernetesObject;
import io.kubernetes.client.informer.SharedIndexInformer;
import io.kubernetes.client.openapi.ApiClient;
import io.kubernetes.client.util.CallGenerator;

import java.lang.reflect.Type;

import com.google.gson.reflect.TypeToken;

/**
 * Shared informer factory that registers each informer under the id of its handler rather than
 * under its object class, since every handler shares one class.
 * @param <O> Kubernetes Object
 * @param <L> Kubernetes List Object
 */
public class SharedInformerFactory<O extends KubernetesObject, L extends KubernetesListObject>
        extends io.kubernetes.client.informer.SharedInformerFactory {

    public SharedInformerFactory(ApiClient apiClient) {
        super(apiClient);
    }

    /**
     * Makes an informer that lists and watches through the call generator, registered under id.
     */
    public synchronized SharedIndexInformer<O> sharedIndexInformerFor(String id, CallGenerator callGenerator,
            Class<O> objClass, Class<L> listClass) {
        SharedIndexInformer<O> informer = sharedIndexInformerFor(callGenerator, objClass, listClass);
        // The library registers it under the class; it is moved to the id.
        informers.remove(TypeToken.get(objClass).getType());
        informers.put(new HandlerKey(id), informer);
        return informer;
    }

    @SuppressWarnings("unchecked")
    public synchronized SharedIndexInformer<O> getExistingSharedIndexInformer(String id) {
        return informers.get(new HandlerKey(id));
    }

    /**
     * Registry key of an informer: the id of its handler.
     */
    private record HandlerKey(String id) implements Type {
    }
}
