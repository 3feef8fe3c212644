/*
 * Starts an ApiServer on a free port, seeds a ConfigMap, writes a kubeconfig pointing at it, and
 * builds the controller server from XML through Factory, as the runner does. Two handlers watch
 * the demo and other namespaces; their scripts write a ConfigMap into namespace seen for each
 * event, named by the event and the object. Tests poll for those records with waitFor. The
 * controller and server are shared by all tests, so the test that stops the controller is ordered
 * last.
 */
package com.renrilia.kube;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.renrilia.event.EventServer;
import com.renrilia.settings.Properties;
import com.renrilia.util.Factory;

import java.io.ByteArrayInputStream;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.TimeUnit;

import javax.xml.parsers.DocumentBuilderFactory;

import kubestub.ApiServer;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;
import org.junit.jupiter.api.io.TempDir;
import org.w3c.dom.Element;

/**
 * The controller server, made from XML as the runner makes it, against the API server stand-in.
 * Its scripts record each event they get as a ConfigMap in the namespace seen.
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class KubeCommonControllerTest {

    /**
     * A single JDK client is reused for every request to the ApiServer.
     */
    private static final HttpClient HTTP = HttpClient.newHttpClient();

    private static ApiServer apiServer;

    private static EventServer controller;

    /** A handler whose scripts record each event, prefixed, with what they read into data.value. */
    private static String handler(String id, String namespace, String prefix) {
        // The two %s slots take the event name and the data.value text, and ${name} is filled by
        // the obj-get before it; for example, prefix "other-", event "add" and object "mine" give
        // the record name "other-add-mine".
        String record = "<kube-post-json path='/api/v1/namespaces/seen/configmaps'>"
                + "<obj-set path='metadata.name' value='" + prefix + "%s-${name}'/>"
                + "<obj-set path='data.value' value='%s'/></kube-post-json>";
        String name = "<obj-get id='name' path='$current.metadata.name'/>";
        // The handler's path limits it to one namespace's ConfigMaps, which the last check in
        // eachEventRunsItsScript relies on.
        return "<handler module='com.renrilia.kube.handler.CommonHandler' id='" + id + "' path='/api/v1/namespaces/"
                + namespace + "/configmaps'>"
                + "<on-stock>" + name + String.format(record, "stock", "") + "</on-stock>"
                + "<on-add>" + name + String.format(record, "add", "") + "</on-add>"
                + "<on-update>" + name + "<obj-get id='old' path='$old.data.value'/>"
                + "<obj-get id='new' path='$current.data.value'/>" + String.format(record, "update", "${old}-${new}")
                + "</on-update>"
                + "<on-delete>" + name + "<obj-get id='unknown' path='$deletedFinalStateUnknown'/>"
                + String.format(record, "delete", "${unknown}") + "</on-delete></handler>";
    }

    /**
     * PATCH bodies are sent as a JSON merge patch and all others as plain JSON, matching what the
     * ApiServer expects for each method.
     */
    private static HttpResponse<String> call(String method, String path, String body) throws Exception {
        HttpRequest request = HttpRequest.newBuilder(URI.create("http://127.0.0.1:" + apiServer.getPort() + path))
                .header("Content-Type", method.equals("PATCH") ? "application/merge-patch+json" : "application/json")
                .method(method, body == null ? HttpRequest.BodyPublishers.noBody() : HttpRequest.BodyPublishers.ofString(body))
                .build();
        return HTTP.send(request, HttpResponse.BodyHandlers.ofString());
    }

    /** The object at path, once it is there. */
    private static String waitFor(String path) throws Exception {
        // Polls at most 300 times, 100 ms apart, so a missing record fails after roughly 30
        // seconds.
        for (int i = 0; i < 300; i++) {
            HttpResponse<String> response = call("GET", path, null);
            if (response.statusCode() == 200) {
                return response.body();
            }
            Thread.sleep(100);
        }
        throw new AssertionError("Nothing at " + path);
    }

    @BeforeAll
    static void start(@TempDir Path dir) throws Exception {
        apiServer = new ApiServer(0);
        // Created before the controller starts, so it arrives through the initial listing and is
        // recorded as stock-before rather than as an add.
        call("POST", "/api/v1/namespaces/demo/configmaps", "{\"metadata\":{\"name\":\"before\"}}");
        Path config = dir.resolve("kubeconfig");
        Files.writeString(config, "apiVersion: v1\nkind: Config\ncurrent-context: c\n"
                + "clusters: [{name: s, cluster: {server: 'http://127.0.0.1:" + apiServer.getPort() + "'}}]\n"
                + "users: [{name: u, user: {token: t}}]\n"
                + "contexts: [{name: c, context: {cluster: s, user: u}}]\n");
        Properties settings = new Properties(null);
        settings.setValue("kubeconfig", config.toString());
        // ${kubeconfig} is resolved from settings; lock.name 'locks/leader' is the namespace and
        // name that leaderLockIsWrittenWhereLockNameSays reads back.
        String xml = "<server module='com.renrilia.kube.KubeCommonController' config='${kubeconfig}' lock.name='locks/leader'>"
                + "<naming module='com.renrilia.naming.XmlNamingContext'>" + handler("demo", "demo", "")
                + handler("other", "other", "other-") + "</naming></server>";
        Element root = DocumentBuilderFactory.newInstance().newDocumentBuilder()
                .parse(new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8))).getDocumentElement();
        controller = new Factory<EventServer>().newInstance(root, settings, "module");
        controller.start();
    }

    @AfterAll
    static void stop() {
        controller.stop();
        apiServer.stop();
    }

    @Test
    void eachEventRunsItsScript() throws Exception {
        String seen = "/api/v1/namespaces/seen/configmaps/";
        // Waiting for the stock record first ensures the initial listing is finished before new
        // objects are posted.
        waitFor(seen + "stock-before");
        call("POST", "/api/v1/namespaces/demo/configmaps", "{\"kind\":\"ConfigMap\",\"metadata\":{\"name\":\"after\"},"
                + "\"data\":{\"value\":\"1\"}}");
        waitFor(seen + "add-after");
        call("PATCH", "/api/v1/namespaces/demo/configmaps/after", "{\"data\":{\"value\":\"2\"}}");
        // The update script joins the old and new data.value, so the change from 1 to 2 records
        // "1-2".
        assertTrue(waitFor(seen + "update-after").contains("\"value\":\"1-2\""));
        call("DELETE", "/api/v1/namespaces/demo/configmaps/after", null);
        // $deletedFinalStateUnknown is false because the delete is seen directly by the watch.
        assertTrue(waitFor(seen + "delete-after").contains("\"value\":\"false\""));

        // The second handler sees the objects of its own path only.
        call("POST", "/api/v1/namespaces/other/configmaps", "{\"kind\":\"ConfigMap\",\"metadata\":{\"name\":\"mine\"}}");
        waitFor(seen + "other-add-mine");
        String all = call("GET", "/api/v1/namespaces/seen/configmaps", null).body();
        // Only "other-add-mine" may carry the prefix; a record of any demo object by the second
        // handler, such as other-stock-before, would raise the count above 1.
        assertEquals(1, all.split("other-").length - 1, all);
    }

    @Test
    void leaderLockIsWrittenWhereLockNameSays() throws Exception {
        // The leader-election record is the endpoints object at the place named by lock.name,
        // carrying the leader annotation.
        assertTrue(waitFor("/api/v1/namespaces/locks/endpoints/leader").contains("control-plane.alpha.kubernetes.io/leader"));
    }

    /** Runs last: a stopped controller ends its leader-election run and runs no more scripts. */
    @Test
    @Order(Integer.MAX_VALUE)
    void stopEndsTheRunAndItsScripts() throws Exception {
        // Makes sure the controller has processed events before it is stopped.
        waitFor("/api/v1/namespaces/seen/configmaps/stock-before");
        controller.stop();
        // The controller's executor must end within 10 seconds after stop().
        assertTrue(((KubeController<?, ?>) controller).exec.awaitTermination(10, TimeUnit.SECONDS));
        call("POST", "/api/v1/namespaces/demo/configmaps", "{\"kind\":\"ConfigMap\",\"metadata\":{\"name\":\"late\"}}");
        // Gives any script still running time to write a record before absence is checked.
        Thread.sleep(1000);
        assertEquals(404, call("GET", "/api/v1/namespaces/seen/configmaps/add-late", null).statusCode());
        // Every leader-election thread must have ended as well.
        assertTrue(Thread.getAllStackTraces().keySet().stream().noneMatch(t -> t.getName().startsWith("leader-elector")));
    }
}
