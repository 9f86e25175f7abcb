/*
 * Runs BasicValuesMediator after properties for application id (taken from the transport header),
 * version, host, method and resource path, and checks what it derives from the test registry:
 * system parameters, application and connection settings and request summaries, plus the
 * unknown-application and corrupt-parameter cases.
 */
package com.solralio.esb.custommediators;

import static com.solralio.esb.TestEsb.esb;
import static com.solralio.esb.TestEsb.mediator;
import static com.solralio.esb.TestEsb.property;
import static com.solralio.esb.TestEsb.send;
import static com.solralio.esb.TestEsb.write;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import com.solralio.esb.stubs.Esb;

import org.apache.synapse.MessageContext;
import org.apache.synapse.SynapseException;
import org.junit.Test;

public class BasicValuesMediatorTest {

    /**
     * The resource path has a double slash after the service prefix, and the mediator is expected
     * to strip the prefix together with both slashes, leaving v1/payments.
     */
    private static final String SEQUENCE = "<property name=\"X-VFI-APP-ID\" expression=\"get-property('transport','X-VFI-APP-ID')\"/>"
            + property("X-VFI-APP-VERSION", "1.0") + property("HOST", "api.example.com") + property("METHOD", "POST")
            + property("RESOURCE_PATH", "/services/solralio//v1/payments") + mediator(BasicValuesMediator.class);

    @Test
    public void setsSystemParametersAndApplicationConfigFromTheRegistry() throws Exception {
        MessageContext mc = send(esb(SEQUENCE), null, "X-VFI-APP-ID=app1");

        assertEquals("QA", mc.getProperty("SPLUNK_ENVIRONMENT"));
        assertEquals("DEBUG", mc.getProperty("LOG_LEVEL"));
        assertEquals("false", mc.getProperty("LOG_REQUEST_PAYLOAD"));
        assertEquals("v1/payments", mc.getProperty("RESOURCE_PATH"));
        assertEquals("g-app1", mc.getProperty("X-VFI-APP-GUID"));
        assertEquals("conn1", mc.getProperty("X-VFI-CON-GUID"));
        assertEquals("sandbox.example.com", mc.getProperty("X-VFI-CON-SBOXHOST"));
        assertEquals("HTTPS", mc.getProperty("X-VFI-CON-PROTOCOL"));
        // Built as method, space, host, slash and trimmed path: POST, api.example.com, /,
        // v1/payments.
        assertEquals("POST api.example.com/v1/payments", mc.getProperty("REQUEST_HTTP"));
        assertEquals("{X-VFI-APP-ID=app1}", mc.getProperty("REQUEST_HEADERS"));
    }

    @Test
    public void unknownApplicationLeavesTheConnectionUnset() throws Exception {
        MessageContext mc = send(esb(SEQUENCE), null, "X-VFI-APP-ID=nobody");

        assertEquals("QA", mc.getProperty("SPLUNK_ENVIRONMENT"));
        assertNull(mc.getProperty("X-VFI-APP-GUID"));
        assertNull(mc.getProperty("X-VFI-CON-GUID"));
        assertNull(mc.getProperty("REQUEST_HTTP"));
    }

    @Test
    public void missingSystemParameterIsASynapseException() throws Exception {
        // The Esb exists before the resource is overwritten, so the failure shows the parameter is
        // read while mediating, not at setup.
        Esb esb = esb(SEQUENCE);
        // An empty JSON object has no value field, which the mediator reports as missing or
        // corrupt; the message sits on the cause because the thrown SynapseException wraps it.
        write("solralio/systemparameters/LogAppDebugPayloads", "{}");
        try {
            send(esb, null, "X-VFI-APP-ID=app1");
            fail("no SynapseException");
        } catch (SynapseException e) {
            assertEquals("gov:/solralio/systemparameters/LogAppDebugPayloads is missing or corrupt", e.getCause().getMessage());
        } finally {
            // Restored in finally because the registry copy is shared with later tests, which
            // expect false.
            write("solralio/systemparameters/LogAppDebugPayloads", "{\"value\": \"false\"}");
        }
    }
}
