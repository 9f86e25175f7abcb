/*
 * Checks CustomThrottlingMediator, which reads application and version from transport headers and
 * sets THROTTLING_RESULT to A, D or U depending on the application's throttlingAccess in the
 * registry; for controlled applications it writes a throttle policy into the registry and counts
 * requests against its maximum.
 */
package com.solralio.esb.custommediators;

import static com.solralio.esb.TestEsb.REGISTRY;
import static com.solralio.esb.TestEsb.esb;
import static com.solralio.esb.TestEsb.mediator;
import static com.solralio.esb.TestEsb.send;
import static com.solralio.esb.TestEsb.write;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.solralio.esb.stubs.Esb;

import java.io.File;
import java.nio.file.Files;

import org.apache.synapse.MessageContext;
import org.junit.Test;

public class CustomThrottlingMediatorTest {

    private static final String SEQUENCE =
            "<property name=\"X-VFI-APP-ID\" expression=\"get-property('transport','X-VFI-APP-ID')\"/>"
            + "<property name=\"X-VFI-APP-VERSION\" expression=\"get-property('transport','X-VFI-APP-VERSION')\"/>"
            + mediator(CustomThrottlingMediator.class);

    /**
     * Sends one request as the given application at version 1.0 and returns only the decision.
     */
    private static Object throttle(Esb esb, String app) throws Exception {
        return send(esb, null, "X-VFI-APP-ID=" + app, "X-VFI-APP-VERSION=1.0").getProperty("THROTTLING_RESULT");
    }

    @Test
    public void decidesFromTheApplicationsThrottlingAccess() throws Exception {
        Esb esb = esb(SEQUENCE);
        // Sent first so its unit-time and prohibit-period properties can still be checked after
        // later messages on the same Esb.
        MessageContext denied = send(esb, null, "X-VFI-APP-ID=appd", "X-VFI-APP-VERSION=1.0");

        assertEquals("A", throttle(esb, "app1"));
        assertEquals("D", denied.getProperty("THROTTLING_RESULT"));
        assertEquals("60000", denied.getProperty("THROTTLE_UNIT_TIME"));
        assertEquals("0", denied.getProperty("THROTTLE_PROHIBIT_PERIOD"));
        // An application without a registry entry and a request without headers both yield U, and
        // without headers THROTTLE_UNIT_TIME stays unset.
        assertEquals("U", throttle(esb, "nobody"));
        assertEquals("U", send(esb, null).getProperty("THROTTLING_RESULT"));
        assertNull(send(esb, null).getProperty("THROTTLE_UNIT_TIME"));
    }

    @Test
    public void controlledApplicationIsDeniedPastItsCountWithinTheUnitTime() throws Exception {
        Esb esb = esb(SEQUENCE);

        // With a maximum count of 2 the first two requests within the unit time pass and the third
        // is denied; the policy is stored under application and version joined by an underscore,
        // appc_1.0.
        assertEquals("A", throttle(esb, "appc"));
        assertEquals("A", throttle(esb, "appc"));
        assertEquals("D", throttle(esb, "appc"));
        String policy = new String(Files.readAllBytes(new File(REGISTRY, "solralio/policies/appc_1.0.xml").toPath()));
        assertTrue(policy, policy.contains("<throttle:ID throttle:type=\"ROLE\">appc_1.0</throttle:ID>"));
        assertTrue(policy, policy.contains("<throttle:MaximumCount>2</throttle:MaximumCount>"));
        assertTrue(policy, policy.contains("<throttle:UnitTime>60000</throttle:UnitTime>"));
    }

    @Test
    public void changedMaximumCountRewritesThePolicy() throws Exception {
        // A first request with count 1 writes the policy; after the count changes to 5, a new Esb
        // allows exactly five requests and denies the sixth, and the stored policy now holds 5.
        write("solralio/applications/appx_1.0", "{\"guid\": \"g-appx\", \"throttlingAccess\": \"C\", \"throttlingMaxRequestCount\": \"1\"}");
        assertEquals("A", throttle(esb(SEQUENCE), "appx"));
        write("solralio/applications/appx_1.0", "{\"guid\": \"g-appx\", \"throttlingAccess\": \"C\", \"throttlingMaxRequestCount\": \"5\"}");
        Esb esb = esb(SEQUENCE);

        for (int i = 0; i < 5; i++) {
            assertEquals("A", throttle(esb, "appx"));
        }
        assertEquals("D", throttle(esb, "appx"));
        String policy = new String(Files.readAllBytes(new File(REGISTRY, "solralio/policies/appx_1.0.xml").toPath()));
        assertTrue(policy, policy.contains("<throttle:MaximumCount>5</throttle:MaximumCount>"));
    }
}
