/*
 * Runs a set of KubeHandlers as Kubernetes controllers under leader election. Configuration reads
 * the kubeconfig path and lock name from properties, and it builds the handler list from an
 * optional "naming" element. onStart creates an API client and registers it as the default. Each
 * handler then builds a controller on a shared informer factory, the resulting manager is wrapped
 * in a leader-electing controller backed by an Endpoints lock, and that controller is scheduled on
 * the executor. onStop cancels the schedule, shuts the executor down and closes the elector;
 * onStart recreates a shut-down executor, so stop and start can alternate.
 */
package com.renrilia.kube;

import com.renrilia.event.Event;
import com.renrilia.event.EventServer;
import com.renrilia.kube.builder.ControllerManagerBuilder;
import com.renrilia.kube.controller.ControllerManager;
import com.renrilia.kube.informer.SharedInformerFactory;
import com.renrilia.kube.util.KubeUtil;
import com.renrilia.naming.NamingContext;
import com.renrilia.settings.Properties;
import com.renrilia.settings.PropertiesConstants;
import com.renrilia.settings.XmlElementProperties;
import com.renrilia.util.Factory;
import com.renrilia.util.XmlTools;

import io.kubernetes.client.common.KubernetesListObject;
import io.kubernetes.client.common.KubernetesObject;
import io.kubernetes.client.extended.controller.Controller;
import io.kubernetes.client.extended.controller.LeaderElectingController;
import io.kubernetes.client.extended.leaderelection.LeaderElectionConfig;
import io.kubernetes.client.extended.leaderelection.LeaderElector;
import io.kubernetes.client.extended.leaderelection.resourcelock.EndpointsLock;
import io.kubernetes.client.openapi.ApiClient;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Element;

/**
 * Kube Controller.
 * @param <O> Kubernetes Object
 * @param <L> Kubernetes List Object
 */
public class KubeController<O extends KubernetesObject, L extends KubernetesListObject> extends EventServer.Abstract {

    protected static final Logger LOG = LoggerFactory.getLogger(KubeController.class);

    /** Kube config. */
    private String config = KubeUtil.DFT_KUBE_CONFIG;

    /** Lock namespace pattern. */
    private static final Pattern namePattern = Pattern.compile("(.*)/(.*)");

    /** Lock namespace. */
    private String lockNamespace = "default";

    /** Lock name. */
    private String lockName = "kube-leader";

    /** Handler naming. */
    private NamingContext<KubeHandler<O, L>> naming = null;

    /** Kube controller handler. */
    private List<KubeHandler<O, L>> handlers = new ArrayList<>();

    /** Schedule executor. */
    protected ScheduledThreadPoolExecutor exec = new ScheduledThreadPoolExecutor(10);

    /** Schedule future. */
    protected ScheduledFuture<?> future = null;

    /** Leader elector. */
    protected LeaderElector elector = null;

    /**
     * Properties are read first, then the handler list is replaced by whatever the naming context
     * lists. If the naming element is absent or fails to load, the handlers keep their previous
     * list.
     */
    public void configure(Element e, Properties p) {
        Properties props = new XmlElementProperties(e, p);
        this.configure(props);
        Element elem = XmlTools.getFirstElementByPath(e, "naming");
        if (elem != null) {
            Factory<NamingContext<KubeHandler<O, L>>> f = new Factory();
            try {
                this.naming = f.newInstance(elem, p, "module");
            } catch (Exception ex) {
                LOG.error("Can not load handler naming with {}", XmlTools.node2String(elem), ex);
            }
        }
        if (this.naming != null) {
            handlers = this.naming.list(new ArrayList<>());
        }
    }

    @Override
    public void configure(Properties p) {
        super.configure(p);
        this.config = PropertiesConstants.getString(p, "config", this.config, true);
        this.lockName = PropertiesConstants.getString(p, "lock.name", this.lockName, true);
        // A lock name containing a slash carries its namespace: "ops/kube-leader" gives namespace
        // "ops" and name "kube-leader". The greedy first group splits at the last slash, so
        // "a/b/c" gives namespace "a/b" and name "c". Without a slash, the namespace comes from
        // lock.namespace, then from KETTY_NAMESPACE, and otherwise keeps its previous value.
        Matcher matcher = namePattern.matcher(lockName);
        if (matcher.find()) {
            this.lockNamespace = matcher.group(1);
            this.lockName = matcher.group(2);
        } else {
            String currentNamespace = PropertiesConstants.getString(p, "lock.namespace", null, true);
            if (StringUtils.isEmpty(currentNamespace)) {
                currentNamespace = System.getenv("KETTY_NAMESPACE");
            }
            if (StringUtils.isNotEmpty(currentNamespace)) {
                this.lockNamespace = currentNamespace;
            }
        }
    }

    /**
     * Api client customize method.
     * @param apiClient Api client
     */
    protected void onApiClientCustomize(ApiClient apiClient) {
        // A zero read timeout disables the limit, so long-lived watch requests are not cut off.
        // Subclasses can override this to adjust the client further.
        apiClient.setReadTimeout(0);
    }

    public void onStart() {
        try {
            if (this.exec.isShutdown()) {
                this.exec = new ScheduledThreadPoolExecutor(10);
            }
            // This tries the configured file first, then in-cluster config. When it yields null,
            // nothing is registered and any earlier default entry stays in place.
            ApiClient apiClient = KubeApiClients.getClientFromConfig(this.config, true);
            if (apiClient != null) {
                onApiClientCustomize(apiClient);
                KubeApiClients.registerClient(KubeApiClients.DEFAULT, apiClient);
            }
            SharedInformerFactory<O, L> informerFactory = new SharedInformerFactory<O, L>(apiClient);
            ControllerManagerBuilder<O, L> builder = ControllerManagerBuilder.create(informerFactory);
            for (KubeHandler<O, L> handler : this.handlers) {
                // Handlers that return null add no controller.
                Controller controller = handler.build(informerFactory, apiClient);
                if (controller != null) {
                    builder.addController(controller);
                }
            }

            ControllerManager<O, L> controllerManager = builder.build();
            // A fresh random identity on each start lets several instances compete for the same
            // namespace/name lock.
            EndpointsLock lock = new EndpointsLock(this.lockNamespace, this.lockName, UUID.randomUUID().toString(), apiClient);
            LeaderElectionConfig leaderElectionConfig
                    = new LeaderElectionConfig(lock, Duration.ofMillis(10000), Duration.ofMillis(8000), Duration.ofMillis(5000));
            this.elector = new LeaderElector(leaderElectionConfig);
            LeaderElectingController leaderElectingController
                    = new LeaderElectingController(this.elector, controllerManager);
            LOG.info("Start kube controller...");
            // With a fixed delay, the next run begins 60 seconds after the previous run returns,
            // so runs never overlap; the first run starts after 1 second.
            this.future = this.exec.scheduleWithFixedDelay(leaderElectingController::run, 1000, 60000, TimeUnit.MILLISECONDS);
            LOG.info("Successfully started kube controller.");
        } catch (Exception e) {
            // Any failure during startup is logged and not rethrown.
            LOG.error("Failed to start kube controller.", e);
        }
    }

    public void onStop() {
        LOG.info("Stop kube controller...");
        if (this.future != null) {
            // Passing true interrupts a run in progress, which then gives up the lead and shuts
            // the controllers down.
            this.future.cancel(true);
        }
        // After shutdown no new runs are scheduled; onStart checks isShutdown and creates a fresh
        // executor.
        this.exec.shutdown();
        if (this.elector != null) {
            this.elector.close();
        }
    }

    /**
     * Events are ignored; the controller is driven only by onStart and onStop.
     */
    @Override
    public void handle(Event data, long timestamp) {
    }
}
