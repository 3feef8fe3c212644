package com.renrilia.kube;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import org.junit.jupiter.api.Test;

/**
 * The rules by which a client is built from a url and a token.
 */
class KubeApiClientsTest {

    @Test
    void buildsOnlyFromAMatchingUrlAndAToken() {
        assertEquals("http://127.0.0.1:8080", KubeApiClients.getClient("http://127.0.0.1:8080", "token").getBasePath());
        assertNull(KubeApiClients.getClient("127.0.0.1:8080", "token"));
        assertNull(KubeApiClients.getClient("http://127.0.0.1:8080", ""));
        assertNull(KubeApiClients.getClient("http://127.0.0.1:8080", "", "empty"));
        assertNull(KubeApiClients.getClient("empty", false));
    }
}
