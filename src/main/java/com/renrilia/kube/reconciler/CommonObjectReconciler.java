package com.renrilia.kube.reconciler;

import io.kubernetes.client.extended.controller.reconciler.Reconciler;
import io.kubernetes.client.extended.controller.reconciler.Request;
import io.kubernetes.client.extended.controller.reconciler.Result;

/**
 * The handler does the work in its own event callbacks, so each request is only finished, never
 * requeued.
 */
public class CommonObjectReconciler implements Reconciler {

    @Override
    public Result reconcile(Request request) {
        return new Result(false);
    }
}
