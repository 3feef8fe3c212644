package kubestub;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.Executors;

/**
 * Stand-in for the Kubernetes API server, since no cluster runs here. It keeps objects in memory
 * and serves the REST calls that this project sends: list (with label and field selectors),
 * watch, get, create, replace, JSON merge patch and delete, on any resource under /api/v1 or
 * /apis/GROUP/VERSION, namespaced or not. It listens on 127.0.0.1 at the port given on its
 * command line.
 */
public final class ApiServer {

    private static final Gson GSON = new Gson();

    private final HttpServer server;

    /** Objects by collection, namespace and name. */
    private final Map<Key, JsonObject> objects = new LinkedHashMap<>();

    /** Every change, in resourceVersion order, for the watches. */
    private final List<Change> changes = new ArrayList<>();

    private long resourceVersion = 0;

    private boolean stopped = false;

    private record Key(String collection, String namespace, String name) {
    }

    private record Change(long resourceVersion, String type, Key key, JsonObject object) {
    }

    /** A request path: the collection, its apiVersion, and the namespace and name when given. */
    private record Target(String apiVersion, String resource, String namespace, String name) {

        String collection() {
            return apiVersion + "/" + resource;
        }

        Key key() {
            return new Key(collection(), namespace == null ? "" : namespace, name);
        }
    }

    public ApiServer(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.setExecutor(Executors.newCachedThreadPool(r -> {
            Thread thread = new Thread(r, "api-server");
            thread.setDaemon(true);
            return thread;
        }));
        server.createContext("/", this::handle);
        server.start();
    }

    public static void main(String[] args) throws IOException {
        ApiServer apiServer = new ApiServer(Integer.parseInt(args[0]));
        System.out.println("Kubernetes API server stand-in on http://127.0.0.1:" + apiServer.getPort());
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    public void stop() {
        synchronized (this) {
            stopped = true;
            notifyAll();
        }
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        try (exchange) {
            Target target = parse(exchange.getRequestURI().getPath());
            Map<String, String> query = parseQuery(exchange.getRequestURI().getRawQuery());
            String method = exchange.getRequestMethod();
            if (target == null) {
                sendStatus(exchange, 404, "NotFound", "the server could not find the requested resource");
            } else if (method.equals("GET") && target.name() == null) {
                if ("true".equals(query.get("watch"))) {
                    watch(exchange, target, query);
                } else {
                    send(exchange, 200, list(target, query));
                }
            } else if (method.equals("GET")) {
                reply(exchange, target, get(target));
            } else if (method.equals("POST") && target.name() == null) {
                JsonObject body = readBody(exchange);
                if (body != null) {
                    create(exchange, target, body);
                }
            } else if ((method.equals("PUT") || method.equals("PATCH")) && target.name() != null) {
                JsonObject body = readBody(exchange);
                if (body != null) {
                    reply(exchange, target, update(target, body, method.equals("PATCH")));
                }
            } else if (method.equals("DELETE") && target.name() != null) {
                reply(exchange, target, delete(target));
            } else {
                sendStatus(exchange, 405, "MethodNotAllowed", method + " is not supported on " + exchange.getRequestURI());
            }
        }
    }

    private static Target parse(String path) {
        String[] parts = path.replaceAll("^/+|/+$", "").split("/+");
        int rest;
        String apiVersion;
        if (parts.length >= 3 && parts[0].equals("api")) {
            apiVersion = parts[1];
            rest = 2;
        } else if (parts.length >= 4 && parts[0].equals("apis")) {
            apiVersion = parts[1] + "/" + parts[2];
            rest = 3;
        } else {
            return null;
        }
        int count = parts.length - rest;
        if (count >= 3 && parts[rest].equals("namespaces") && count <= 4) {
            return new Target(apiVersion, parts[rest + 2], parts[rest + 1], count == 4 ? parts[rest + 3] : null);
        }
        return count <= 2 ? new Target(apiVersion, parts[rest], null, count == 2 ? parts[rest + 1] : null) : null;
    }

    private static Map<String, String> parseQuery(String rawQuery) {
        Map<String, String> query = new HashMap<>();
        if (rawQuery != null) {
            for (String pair : rawQuery.split("&")) {
                String[] nameValue = pair.split("=", 2);
                query.put(URLDecoder.decode(nameValue[0], StandardCharsets.UTF_8),
                        nameValue.length > 1 ? URLDecoder.decode(nameValue[1], StandardCharsets.UTF_8) : "");
            }
        }
        return query;
    }

    private synchronized JsonObject list(Target target, Map<String, String> query) {
        // The limit and continue parameters are ignored, so every matching item comes back in one
        // reply; the real Kubernetes API server can split a list into pages.
        List<JsonElement> items = new ArrayList<>();
        objects.forEach((key, obj) -> {
            if (inCollection(key, target) && matches(obj, query)) {
                JsonObject item = obj.deepCopy();
                // As the real server does, listed items carry no kind or apiVersion.
                item.remove("kind");
                item.remove("apiVersion");
                items.add(item);
            }
        });
        JsonObject list = new JsonObject();
        // Each list here has the kind List, where the real server names the list after the kind of
        // its items, as ConfigMapList.
        list.addProperty("kind", "List");
        list.addProperty("apiVersion", target.apiVersion());
        JsonObject metadata = new JsonObject();
        metadata.addProperty("resourceVersion", String.valueOf(resourceVersion));
        list.add("metadata", metadata);
        list.add("items", GSON.toJsonTree(items));
        return list;
    }

    private static boolean inCollection(Key key, Target target) {
        return key.collection().equals(target.collection())
                && (target.namespace() == null || key.namespace().equals(target.namespace()));
    }

    /**
     * The labelSelector is k=v pairs joined by commas; the fieldSelector compares dotted fields,
     * such as metadata.name, the same way.
     */
    private static boolean matches(JsonObject obj, Map<String, String> query) {
        for (String term : query.getOrDefault("labelSelector", "").split(",")) {
            if (!term.isBlank() && !matchesTerm(obj, "metadata.labels.", term)) {
                return false;
            }
        }
        for (String term : query.getOrDefault("fieldSelector", "").split(",")) {
            if (!term.isBlank() && !matchesTerm(obj, "", term)) {
                return false;
            }
        }
        return true;
    }

    private static boolean matchesTerm(JsonObject obj, String prefix, String term) {
        // Only equality terms, k=v or k==v, are understood here; the real server also takes !=,
        // in, notin and existence terms in label selectors, and for field selectors accepts just
        // certain fields of each resource.
        String[] nameValue = term.split("==?", 2);
        JsonElement value = obj;
        for (String name : (prefix + nameValue[0].trim()).split("\\.")) {
            value = value != null && value.isJsonObject() ? value.getAsJsonObject().get(name) : null;
        }
        String expected = nameValue.length > 1 ? nameValue[1].trim() : "";
        return value != null && value.isJsonPrimitive() && value.getAsString().equals(expected);
    }

    private synchronized JsonObject get(Target target) {
        return objects.get(target.key());
    }

    private void create(HttpExchange exchange, Target target, JsonObject body) throws IOException {
        JsonObject metadata = body.has("metadata") && body.get("metadata").isJsonObject()
                ? body.getAsJsonObject("metadata") : new JsonObject();
        body.add("metadata", metadata);
        // A body that has metadata.generateName but no name is refused here, while the real server
        // makes a name from generateName.
        if (!metadata.has("name")) {
            sendStatus(exchange, 422, "Invalid", "metadata.name: Required value");
            return;
        }
        Target named = new Target(target.apiVersion(), target.resource(), target.namespace(),
                metadata.get("name").getAsString());
        JsonObject created;
        // Nothing checks that the namespace exists, where the real server answers 404 on a create
        // in a namespace that does not exist.
        synchronized (this) {
            if (objects.containsKey(named.key())) {
                created = null;
            } else {
                if (!body.has("apiVersion")) {
                    body.addProperty("apiVersion", target.apiVersion());
                }
                if (!body.has("kind")) {
                    // The kind named after the resource: configmaps gives Configmap.
                    String resource = target.resource().replaceAll("s$", "");
                    body.addProperty("kind", resource.substring(0, 1).toUpperCase() + resource.substring(1));
                }
                if (target.namespace() != null) {
                    metadata.addProperty("namespace", target.namespace());
                }
                metadata.addProperty("uid", UUID.randomUUID().toString());
                metadata.addProperty("creationTimestamp", Instant.now().truncatedTo(ChronoUnit.SECONDS).toString());
                created = record("ADDED", named.key(), body);
            }
        }
        if (created == null) {
            sendStatus(exchange, 409, "AlreadyExists", target.resource() + " \"" + named.name() + "\" already exists");
        } else {
            send(exchange, 201, created);
        }
    }

    /**
     * PUT replaces the object, PATCH merges the body into it as a JSON merge patch. Either keeps
     * its name, namespace, uid and creationTimestamp. Null when there is no such object.
     */
    private synchronized JsonObject update(Target target, JsonObject body, boolean patch) {
        // A resourceVersion in the body is never compared with the stored one, so PUT and PATCH
        // never conflict here; the real server answers 409 Conflict when they differ.
        JsonObject old = objects.get(target.key());
        if (old == null) {
            return null;
        }
        // Every PATCH is read as a JSON merge patch whatever its Content-Type, unlike the real
        // server, which also takes JSON patch and strategic merge patch and picks one by the
        // Content-Type.
        JsonObject updated = patch ? (JsonObject) merge(old.deepCopy(), body) : body;
        JsonObject metadata = updated.has("metadata") && updated.get("metadata").isJsonObject()
                ? updated.getAsJsonObject("metadata") : new JsonObject();
        updated.add("metadata", metadata);
        for (String field : new String[] { "name", "namespace", "uid", "creationTimestamp" }) {
            metadata.remove(field);
            if (old.getAsJsonObject("metadata").has(field)) {
                metadata.add(field, old.getAsJsonObject("metadata").get(field));
            }
        }
        for (String field : new String[] { "kind", "apiVersion" }) {
            if (!updated.has(field)) {
                updated.add(field, old.get(field));
            }
        }
        return record("MODIFIED", target.key(), updated);
    }

    /**
     * RFC 7386: members of an object patch merge into the target, null removes them, anything else
     * replaces the target.
     */
    private static JsonElement merge(JsonElement target, JsonElement patch) {
        if (!patch.isJsonObject()) {
            return patch;
        }
        JsonObject result = target != null && target.isJsonObject() ? target.getAsJsonObject() : new JsonObject();
        for (Map.Entry<String, JsonElement> entry : patch.getAsJsonObject().entrySet()) {
            if (entry.getValue().isJsonNull()) {
                result.remove(entry.getKey());
            } else {
                result.add(entry.getKey(), merge(result.get(entry.getKey()), entry.getValue()));
            }
        }
        return result;
    }

    private synchronized JsonObject delete(Target target) {
        JsonObject old = objects.get(target.key());
        return old == null ? null : record("DELETED", target.key(), old.deepCopy());
    }

    /**
     * Gives the object the next resourceVersion, stores or removes it and tells the watches. A
     * stored object is never changed afterwards, so it can be written out without the lock.
     */
    private JsonObject record(String type, Key key, JsonObject obj) {
        resourceVersion++;
        obj.getAsJsonObject("metadata").addProperty("resourceVersion", String.valueOf(resourceVersion));
        if (type.equals("DELETED")) {
            objects.remove(key);
        } else {
            objects.put(key, obj);
        }
        changes.add(new Change(resourceVersion, type, key, obj.deepCopy()));
        notifyAll();
        return obj;
    }

    /**
     * Streams one event a line for every change after the given resourceVersion, until
     * timeoutSeconds pass, the client goes or the server stops.
     */
    private void watch(HttpExchange exchange, Target target, Map<String, String> query) throws IOException {
        long deadline = System.currentTimeMillis()
                + 1000L * Long.parseLong(query.getOrDefault("timeoutSeconds", "1800"));
        int next;
        synchronized (this) {
            String since = query.getOrDefault("resourceVersion", "");
            // With resourceVersion absent or 0 the watch starts after the latest change and sends
            // nothing for objects that already exist, while the real server first sends an ADDED
            // event for each of them. Since the change list is only added to, an old
            // resourceVersion is still served in full here, where the real server can answer 410
            // Gone.
            long from = since.isEmpty() || since.equals("0") ? resourceVersion : Long.parseLong(since);
            next = 0;
            while (next < changes.size() && changes.get(next).resourceVersion() <= from) {
                next++;
            }
        }
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(200, 0);
        OutputStream out = exchange.getResponseBody();
        while (true) {
            List<Change> pending;
            synchronized (this) {
                long wait = deadline - System.currentTimeMillis();
                while (!stopped && wait > 0 && next >= changes.size()) {
                    try {
                        wait(wait);
                    } catch (InterruptedException ex) {
                        Thread.currentThread().interrupt();
                        return;
                    }
                    wait = deadline - System.currentTimeMillis();
                }
                if (stopped || wait <= 0) {
                    return;
                }
                pending = new ArrayList<>(changes.subList(next, changes.size()));
                next = changes.size();
            }
            for (Change change : pending) {
                if (inCollection(change.key(), target) && matches(change.object(), query)) {
                    JsonObject event = new JsonObject();
                    event.addProperty("type", change.type());
                    event.add("object", change.object());
                    // A client that has gone makes this write fail, which ends the watch.
                    out.write((event + "\n").getBytes(StandardCharsets.UTF_8));
                    out.flush();
                }
            }
        }
    }

    private JsonObject readBody(HttpExchange exchange) throws IOException {
        String text = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        try {
            JsonElement body = JsonParser.parseString(text);
            if (body.isJsonObject()) {
                return body.getAsJsonObject();
            }
        } catch (JsonParseException ex) {
            // Answered below.
        }
        sendStatus(exchange, 400, "BadRequest", "the request body is not a JSON object");
        return null;
    }

    private static void reply(HttpExchange exchange, Target target, JsonObject obj) throws IOException {
        if (obj == null) {
            sendStatus(exchange, 404, "NotFound", target.resource() + " \"" + target.name() + "\" not found");
        } else {
            send(exchange, 200, obj);
        }
    }

    private static void sendStatus(HttpExchange exchange, int code, String reason, String message) throws IOException {
        JsonObject status = new JsonObject();
        status.addProperty("kind", "Status");
        status.addProperty("apiVersion", "v1");
        status.add("metadata", new JsonObject());
        status.addProperty("status", "Failure");
        status.addProperty("message", message);
        status.addProperty("reason", reason);
        status.addProperty("code", code);
        send(exchange, code, status);
    }

    private static void send(HttpExchange exchange, int code, JsonObject body) throws IOException {
        byte[] bytes = body.toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(code, bytes.length);
        exchange.getResponseBody().write(bytes);
    }
}
