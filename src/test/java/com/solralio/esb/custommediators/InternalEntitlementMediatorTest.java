/*
 * Checks InternalEntitlementMediator against one XACML policy copied in before the shared Esb is
 * built: only app1 calling GET is permitted.
 */
package com.solralio.esb.custommediators;

import static com.solralio.esb.TestEsb.esb;
import static com.solralio.esb.TestEsb.mediator;
import static com.solralio.esb.TestEsb.property;
import static com.solralio.esb.TestEsb.send;
import static org.junit.Assert.assertEquals;

import com.solralio.esb.stubs.Esb;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

import org.apache.synapse.MessageContext;
import org.junit.BeforeClass;
import org.junit.Test;

public class InternalEntitlementMediatorTest {

    private static final String APP = "<property name=\"X-VFI-APP-ID\" expression=\"get-property('transport','X-VFI-APP-ID')\"/>"
            + "<property name=\"METHOD\" expression=\"get-property('transport','Method')\"/>" + property("X-VFI-APP-VERSION", "1.0");
    private static Esb esb;

    @BeforeClass
    public static void permitApp1ToGet() throws Exception {
        // Relative to the working directory; the sample policy is read relative to the basedir
        // system property, and REPLACE_EXISTING lets repeated runs overwrite the copy.
        File policies = new File("repository/conf/entitlement/policies");
        policies.mkdirs();
        Files.copy(new File(System.getProperty("basedir"), "stubs/sample/policies/permit-app1.xml").toPath(),
                new File(policies, "permit-app1.xml").toPath(), StandardCopyOption.REPLACE_EXISTING);
        // Built once after the copy, so every test shares one Esb that sees the policy.
        esb = esb(APP + mediator(InternalEntitlementMediator.class));
    }

    private static String decide(String app, String method) throws Exception {
        MessageContext mc = send(esb, null, "X-VFI-APP-ID=" + app, "Method=" + method);
        // The success flag is true even for a deny, so it reports that a decision was obtained,
        // while the result holds true or false.
        assertEquals("true", mc.getProperty("INTERNAL-ENTITLEMENT-SUCCESS-FLAG"));
        return (String) mc.getProperty("INTERNAL-ENTITLEMENT-RESULT");
    }

    @Test
    public void permitsOnlyWhatThePolicyPermits() throws Exception {
        assertEquals("true", decide("app1", "GET"));
        assertEquals("false", decide("app2", "GET"));
        assertEquals("false", decide("app1", "DELETE"));
    }
}
