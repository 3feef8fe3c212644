/*
 * Runs every kube-* script step against an ApiServer on a free port, whose URL and kubeconfig path
 * are stored in shared settings for ${url} and ${config}. run() parses a script, wraps it in
 * kube-client-direct when asked, executes it on an empty JSON document and returns the context,
 * from which status() reads a step's outcome. All tests share one server, so each uses its own
 * ConfigMap names.
 */
package com.renrilia.kube.xscript;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.renrilia.settings.Properties;
import com.renrilia.xscript.LogicletContext;
import com.renrilia.xscript.Script;
import com.renrilia.xscript.dom.XsObject;
import com.renrilia.xscript.dom.json.JsonObject;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;

import javax.xml.parsers.DocumentBuilderFactory;

import kubestub.ApiServer;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.w3c.dom.Element;

/**
 * Every kube-* step, run as a script against the API server stand-in.
 */
class ScriptStepsTest {

    /**
     * Every object these tests create lives under this collection.
     */
    private static final String CONFIGMAPS = "/api/v1/namespaces/demo/configmaps";

    private static ApiServer server;

    /**
     * Shared by every run and every test; textWrites adds a body entry that stays set afterwards.
     */
    private static Properties settings = new Properties(null);

    @BeforeAll
    static void startServer(@TempDir Path dir) throws Exception {
        server = new ApiServer(0);
        String url = "http://127.0.0.1:" + server.getPort();
        settings.setValue("url", url);
        Path config = dir.resolve("kubeconfig");
        Files.writeString(config, "apiVersion: v1\nkind: Config\ncurrent-context: c\n"
                + "clusters: [{name: s, cluster: {server: '" + url + "'}}]\n"
                + "users: [{name: u, user: {token: t}}]\n"
                + "contexts: [{name: c, context: {cluster: s, user: u}}]\n");
        settings.setValue("config", config.toString());
    }

    @AfterAll
    static void stopServer() {
        server.stop();
    }

    /**
     * Runs the steps inside a kube-client-direct on the stand-in, or as written when direct is
     * false, and returns the context.
     */
    private static LogicletContext run(String steps, boolean direct) throws Exception {
        // With direct true, the steps run under a client built from ${url} and token t; with
        // direct false, the steps must set up their own client.
        String xml = direct ? "<script><kube-client-direct basePath='${url}' token='t'>" + steps
                + "</kube-client-direct></script>" : "<script>" + steps + "</script>";
        Element root = DocumentBuilderFactory.newInstance().newDocumentBuilder()
                .parse(new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8))).getDocumentElement();
        LogicletContext ctx = new LogicletContext(settings);
        XsObject doc = new JsonObject("root", new HashMap<>());
        // The empty document is passed both as the root and as the current object.
        Script.create(root, settings).execute(doc, doc, ctx, null);
        return ctx;
    }

    private static String status(LogicletContext ctx, String id) {
        // Joins a step's result with its .code and .reason values, for example "true 201 Created"
        // or "false 404 Not Found".
        return ctx.getValue(id, true) + " " + ctx.getValue(id + ".code", true) + " " + ctx.getValue(id + ".reason", true);
    }

    /**
     * The label app gets the same value as data.value, which the list test selects by.
     */
    private static String postJson(String name, String value) {
        return "<kube-post-json path='" + CONFIGMAPS + "'><obj-set path='metadata.name' value='" + name + "'/>"
                + "<obj-set path='metadata.labels.app' value='" + value + "'/>"
                + "<obj-set path='data.value' value='" + value + "'/></kube-post-json>";
    }

    private static String getValue(String name) {
        // The step's id is got, so status(ctx, "got") reports this read; data.value lands in
        // value.
        return "<kube-get id='got' path='" + CONFIGMAPS + "/" + name + "'><obj-get id='value' path='data.value'/></kube-get>";
    }

    @Test
    void clientSteps() throws Exception {
        LogicletContext ctx = run("<kube-client config='${config}' kubeId='file'>" + postJson("from-file", "a")
                + "</kube-client>", false);
        // Steps with no id report under $kube.
        assertEquals("true 201 Created", status(ctx, "$kube"));
        // The client registered under kubeId serves a later step outside any client step.
        ctx = run("<kube-get kubeId='file' path='" + CONFIGMAPS + "/from-file'><obj-get id='value' path='data.value'/>"
                + "</kube-get>", false);
        // The kubeId 'file' client built in the previous run serves this run's read, which returns
        // the value "a".
        assertEquals("true 200 OK a", status(ctx, "$kube") + " " + ctx.getValue("value", true));

        ctx = run("<kube-client-init basePath='${url}' token='t' kubeId='init'/>"
                + "<kube-get kubeId='init' path='" + CONFIGMAPS + "/from-file'/>", false);
        assertEquals("true 200 OK", status(ctx, "$kube"));

        // An empty token builds no client, so the children do not run.
        ctx = run("<kube-client-direct basePath='${url}' token=''>" + postJson("no-token", "b")
                + "</kube-client-direct>", false);
        // $kube is null because the post inside never ran.
        assertEquals(null, ctx.getValue("$kube", true));
        // The read through a working client confirms that nothing named no-token was created.
        assertEquals("false 404 Not Found", status(run(getValue("no-token"), true), "got"));
    }

    @Test
    void jsonWrites() throws Exception {
        LogicletContext ctx = run(postJson("json", "1") + postJson("json", "2"), true);
        // The second POST of the same name is rejected with 409 and its value is not applied.
        assertEquals("false 409 Conflict", status(ctx, "$kube"));
        // The object still holds 1 from the first POST.
        assertEquals("1", run(getValue("json"), true).getValue("value", true));

        // PUT replaces the object with value 3 and adds data.other, which the patch below must
        // keep.
        ctx = run("<kube-put-json path='" + CONFIGMAPS + "/json'><obj-set path='data.value' value='3'/>"
                + "<obj-set path='data.other' value='x'/></kube-put-json>" + getValue("json"), true);
        assertEquals("true 200 OK 3", status(ctx, "$kube") + " " + ctx.getValue("value", true));

        ctx = run("<kube-patch-json id='patched' path='" + CONFIGMAPS + "/json'><obj-set path='data.value' value='4'/>"
                + "</kube-patch-json><kube-get path='" + CONFIGMAPS + "/json'><obj-get id='other' path='data.other'/>"
                + "</kube-get>" + getValue("json"), true);
        // The merge patch changes only data.value to 4, so data.other keeps x from the PUT.
        assertEquals("true 200 OK 4 x", status(ctx, "patched") + " " + ctx.getValue("value", true) + " "
                + ctx.getValue("other", true));

        ctx = run("<kube-delete path='" + CONFIGMAPS + "/json'/>" + getValue("json"), true);
        assertEquals("true 200 OK", status(ctx, "$kube"));
        // The read after the delete finds nothing.
        assertEquals("false 404 Not Found", status(ctx, "got"));
        // A delete or patch of an object that no longer exists fails with 404.
        assertEquals("false 404 Not Found", status(run("<kube-delete path='" + CONFIGMAPS + "/json'/>", true), "$kube"));
        assertEquals("false 404 Not Found",
                status(run("<kube-patch-text path='" + CONFIGMAPS + "/json' content='{}'/>", true), "$kube"));
    }

    @Test
    void textWrites() throws Exception {
        settings.setValue("body", "{\"metadata\":{\"name\":\"text\"},\"data\":{\"value\":\"1\"}}");
        // With ref='true', content names the setting body, whose JSON text becomes the request
        // body.
        LogicletContext ctx = run("<kube-post-text path='" + CONFIGMAPS + "' content='body' ref='true'/>"
                + getValue("text"), true);
        assertEquals("true 201 Created 1", status(ctx, "$kube") + " " + ctx.getValue("value", true));

        // Here content is the JSON text itself, sent as written by a PUT.
        ctx = run("<kube-put-text path='" + CONFIGMAPS + "/text' content='{\"data\":{\"value\":\"2\"}}'/>"
                + getValue("text"), true);
        assertEquals("true 200 OK 2", status(ctx, "$kube") + " " + ctx.getValue("value", true));

        ctx = run("<kube-patch-text path='" + CONFIGMAPS + "/text' content='{\"data\":{\"value\":\"3\"}}'/>"
                + getValue("text"), true);
        assertEquals("true 200 OK 3", status(ctx, "$kube") + " " + ctx.getValue("value", true));
    }

    @Test
    void listNarrowsBySelectorsAndStopsAtBreak() throws Exception {
        // l1 to l3 carry the label app=keep and l4 carries app=drop.
        run(postJson("l1", "keep") + postJson("l2", "keep") + postJson("l3", "keep") + postJson("l4", "drop"), true);
        String names = "<obj-get id='seen' path='metadata.name'/>";
        LogicletContext ctx = run("<kube-list path='" + CONFIGMAPS + "' labelSelector='app=keep'>" + names
                + "</kube-list>", true);
        // seen is overwritten by each item, so after l1, l2 and l3 it holds l3, and l4 is left out
        // by the selector.
        assertEquals("true l3", ctx.getValue("$kube", true) + " " + ctx.getValue("seen", true));

        // The field selector alone picks l4.
        ctx = run("<kube-list path='" + CONFIGMAPS + "' fieldSelector='metadata.name=l4'>" + names + "</kube-list>", true);
        assertEquals("l4", ctx.getValue("seen", true));

        // Only l2 gets data.stop=true, so the loop ends after l2's children run and seen stays l2
        // instead of reaching l3.
        ctx = run("<kube-patch-text path='" + CONFIGMAPS + "/l2' content='{\"data\":{\"stop\":\"true\"}}'/>"
                + "<kube-list path='" + CONFIGMAPS + "' labelSelector='app=keep' break='${stop}'>" + names
                + "<obj-get id='stop' path='data.stop'/></kube-list>", true);
        assertEquals("l2", ctx.getValue("seen", true));
    }
}
