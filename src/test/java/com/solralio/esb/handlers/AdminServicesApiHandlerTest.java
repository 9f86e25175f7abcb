/*
 * Checks that AdminServicesApiHandler audits registry add and delete requests from the portal and
 * asks an identity server to clear its cache after an add. A loopback HttpServer answers for that
 * identity server: it counts hits on /cache/clear and replies with cacheClearStatus, and system
 * parameters written in setup point the handler at it. Each test goes through invoke, which wraps
 * an operation in a SOAP envelope, runs the handler through the Esb stub, requires CONTINUE and
 * returns the log lines read afterwards. The counter and status are static and shared by all
 * tests, so tests compare against a baseline and restore what they change.
 */
package com.solralio.esb.handlers;

import static com.solralio.esb.TestEsb.esb;
import static com.solralio.esb.TestEsb.splunkLines;
import static com.solralio.esb.TestEsb.write;
import static com.solralio.esb.stubs.Esb.headers;
import static org.junit.Assert.assertEquals;

import com.google.gson.JsonObject;
import com.solralio.esb.stubs.Esb;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayInputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import javax.xml.bind.DatatypeConverter;

import org.apache.axis2.engine.Handler.InvocationResponse;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

public class AdminServicesApiHandlerTest {

    private static final String PORTAL = "x-vfi-request-source=PortalServices";
    /**
     * The server's own thread increments this and the test thread reads it, hence atomic.
     */
    private static final AtomicInteger cacheClears = new AtomicInteger();
    /**
     * Volatile because the test thread sets it while the server thread reads it on each request.
     */
    private static volatile int cacheClearStatus = 200;
    private static HttpServer identityServer;
    private static Esb esb;
    private static AdminServicesApiHandler handler;

    @BeforeClass
    public static void identityServerOnThisMachine() throws Exception {
        // Port 0 lets the system pick a free loopback port, which is read back below to build the
        // URL.
        identityServer = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        identityServer.createContext("/cache/clear", exchange -> {
            cacheClears.incrementAndGet();
            // A length of -1 sends the status with no response body.
            exchange.sendResponseHeaders(cacheClearStatus, -1);
            exchange.close();
        });
        identityServer.start();
        write("solralio/systemparameters/ClearISCacheEnabled", "{\"value\": \"true\"}");
        write("solralio/systemparameters/ClearISCacheURL", "{\"value\": \"http://127.0.0.1:"
                + identityServer.getAddress().getPort() + "/cache/clear\"}");
        esb = esb("");
        handler = new AdminServicesApiHandler();
    }

    @AfterClass
    public static void stopIdentityServer() {
        identityServer.stop(0);
    }

    private static List<JsonObject> invoke(String operation, String children, String... headers) throws Exception {
        // The first read is dropped, so the list returned after the call holds only what this
        // invocation logged.
        splunkLines();
        String envelope = "<soapenv:Envelope xmlns:soapenv=\"http://schemas.xmlsoap.org/soap/envelope/\"><soapenv:Body>"
                + "<ns:" + operation + " xmlns:ns=\"http://services.resource.registry.carbon.wso2.org\">" + children
                + "</ns:" + operation + "></soapenv:Body></soapenv:Envelope>";
        assertEquals(InvocationResponse.CONTINUE, esb.invokeHandler(handler, headers(headers),
                new ByteArrayInputStream(envelope.getBytes(StandardCharsets.UTF_8))));
        return splunkLines();
    }

    private static List<JsonObject> addResource(String path, String json) throws Exception {
        // The JSON goes base64 encoded in content under the governance path, with a correlation ID
        // that the audit line must carry.
        return invoke("addResource", "<path>/_system/governance/solralio/" + path + "</path><content>"
                + DatatypeConverter.printBase64Binary(json.getBytes(StandardCharsets.UTF_8)) + "</content>",
                PORTAL, "x-vfi-correlation-id=c-1");
    }

    @Test
    public void addResourceIsAuditedAndClearsTheIdentityServerCache() throws Exception {
        // Baseline, since other tests also hit the endpoint and their order is not fixed.
        int clears = cacheClears.get();
        // app1_1.0 already exists and logs Updating, while g-new_h is new and logs Creating; each
        // subject is the body's createdBy, and each add clears the cache once, giving clears + 2.
        JsonObject update = addResource("applications/app1_1.0", "{\"guid\": \"g-app1\", \"createdBy\": \"bob\"}").get(0);
        JsonObject create = addResource("connectionconfigs/g-new_h", "{\"createdBy\": \"carol\"}").get(0);

        assertEquals("DEBUG", update.get("messageType").getAsString());
        assertEquals("7", update.get("severity").getAsString());
        assertEquals("Updating resource of type: Applications", update.get("message").getAsString());
        assertEquals("bob", update.get("subject").getAsString());
        assertEquals("c-1", update.get("correlationId").getAsString());
        assertEquals("QA", update.get("environment").getAsString());
        assertEquals("Creating resource of type: ConnectionConfigurations", create.get("message").getAsString());
        assertEquals("carol", create.get("subject").getAsString());
        assertEquals(clears + 2, cacheClears.get());
    }

    @Test
    public void deleteIsAuditedWithTheCreatorOfTheResource() throws Exception {
        // The subject alice comes from the stored resource's creator, not from the request; a path
        // that does not exist gives an ERROR line with severity 3 instead.
        JsonObject existing = invoke("delete", "<pathToDelete>/_system/governance/solralio/applications/app1_1.0"
                + "</pathToDelete>", PORTAL).get(0);
        JsonObject missing = invoke("delete", "<pathToDelete>/_system/governance/solralio/applications/none"
                + "</pathToDelete>", PORTAL).get(0);

        assertEquals("Deleting resource of type: Applications", existing.get("message").getAsString());
        assertEquals("alice", existing.get("subject").getAsString());
        assertEquals("ERROR", missing.get("messageType").getAsString());
        assertEquals("3", missing.get("severity").getAsString());
        assertEquals("Resource does not exist", missing.getAsJsonObject("messageData").get("name").getAsString());
    }

    @Test
    public void requestsNotFromThePortalContinueUnaudited() throws Exception {
        // Any request source other than PortalServices writes no line at all.
        assertEquals(0, invoke("delete", "<pathToDelete>/_system/governance/solralio/applications/app1_1.0"
                + "</pathToDelete>", "x-vfi-request-source=Other").size());
    }

    @Test
    public void failedCacheClearIsAnErrorLine() throws Exception {
        // The finally block puts back 200 so later tests see a working endpoint.
        cacheClearStatus = 500;
        try {
            List<JsonObject> lines = addResource("applications/app1_1.0", "{\"guid\": \"g-app1\"}");

            // The cache failure line is logged before the update audit line.
            assertEquals("Request to clear IS cache has failed", lines.get(0).get("message").getAsString());
            assertEquals("ERROR", lines.get(0).get("messageType").getAsString());
            assertEquals("Updating resource of type: Applications", lines.get(1).get("message").getAsString());
        } finally {
            cacheClearStatus = 200;
        }
    }
}
