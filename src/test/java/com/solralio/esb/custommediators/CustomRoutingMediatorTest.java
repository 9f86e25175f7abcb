/*
 * Checks CustomRoutingMediator in its SET_ROUTING_PROPERTIES and SET_LOG_REQUEST_HEADERS
 * operations, chosen through the RM_OPERATION property; routing tests run BasicValuesMediator
 * first so the connection settings from the registry are in place.
 */
package com.solralio.esb.custommediators;

import static com.solralio.esb.TestEsb.esb;
import static com.solralio.esb.TestEsb.mediator;
import static com.solralio.esb.TestEsb.property;
import static com.solralio.esb.TestEsb.send;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import com.solralio.esb.stubs.Esb;

import org.apache.synapse.MessageContext;
import org.apache.synapse.SynapseException;
import org.junit.Test;

public class CustomRoutingMediatorTest {

    private static final String BASIC_VALUES = property("X-VFI-APP-ID", "app1") + property("X-VFI-APP-VERSION", "1.0")
            + property("HOST", "api.example.com") + property("RESOURCE_PATH", "/services/solralio/v1/payments")
            + mediator(BasicValuesMediator.class);
    private static final String ROUTING = property("RM_OPERATION", "SET_ROUTING_PROPERTIES")
            + mediator(CustomRoutingMediator.class);

    @Test
    public void routesSandboxEnvironmentsToTheSandboxHostAndCapsTheTimeout() throws Exception {
        MessageContext qa = send(esb(BASIC_VALUES + ROUTING), null);
        // Setting SPLUNK_ENVIRONMENT after BasicValuesMediator overrides the registry's QA, so
        // this message goes to HOST rather than the connection's sandbox host.
        MessageContext prod = send(esb(BASIC_VALUES + property("SPLUNK_ENVIRONMENT", "PROD") + ROUTING), null);

        assertEquals("https://sandbox.example.com/v1/payments", qa.getProperty("END_POINT_URL"));
        assertEquals("https://api.example.com/v1/payments", prod.getProperty("END_POINT_URL"));
        // The timeout is stored as a Long, not a string, so the expected value must be 45000L for
        // equals to match.
        assertEquals(45000L, qa.getProperty("END_POINT_TIMEOUT"));
        assertEquals("1048576", qa.getProperty("MAX_RESPONSE_SIZE"));
    }

    @Test
    public void aConnectionWithoutProtocolIsAFault() throws Exception {
        // Without BasicValuesMediator no connection properties exist, and the error names the
        // connection config key as solralio/connectionconfigs/_.
        Esb esb = esb(ROUTING);
        MessageContext mc = esb.newMessage(Esb.headers(), null);
        try {
            esb.inject(mc);
            fail("no SynapseException");
        } catch (SynapseException e) {
            assertEquals("protocol is null or empty in gov:/solralio/connectionconfigs/_", e.getCause().getMessage());
            // The failure happens before any endpoint URL is set.
            assertNull(mc.getProperty("END_POINT_URL"));
        }
    }

    @Test
    public void setLogRequestHeadersCopiesTheTransportHeaders() throws Exception {
        MessageContext mc = send(esb(property("RM_OPERATION", "SET_LOG_REQUEST_HEADERS")
                + mediator(CustomRoutingMediator.class)), null, "X-VFI-APP-ID=app1", "Host=api.example.com");

        // Host is listed first though it was sent second, so the assertion relies on the header
        // map ordering its keys by name.
        assertEquals("{Host=api.example.com, X-VFI-APP-ID=app1}", mc.getProperty("REQUEST_HEADERS"));
    }
}
