/*
 * Checks MCOAuth10Mediator, which loads the application's PKCS12 keystore from S3 and signs the
 * request into an OAuth header. Before the tests a key pair for app1 is written into the folder
 * the S3 server serves and a zero-byte keystore is placed for appe; one Esb with fixed endpoint,
 * method, content type and body is shared by both tests.
 */
package com.solralio.esb.custommediators;

import static com.solralio.esb.TestEsb.esb;
import static com.solralio.esb.TestEsb.mediator;
import static com.solralio.esb.TestEsb.property;
import static com.solralio.esb.TestEsb.send;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.solralio.esb.stubs.Esb;
import com.solralio.esb.stubs.S3Server;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;

import javax.xml.bind.DatatypeConverter;

import org.apache.commons.lang3.StringUtils;
import org.apache.synapse.MessageContext;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/** Runs in a JVM whose S3 host names point at the S3 stand-in (see the surefire configuration). */
public class MCOAuth10MediatorTest {

    private static final String BODY = "{\"amount\": 10}";
    private static final File EMPTY_KEYSTORE = new File("s3/solralio-keystores/keystores/empty.p12");
    private static HttpsServer s3;
    private static Esb esb;

    @BeforeClass
    public static void keystoresInS3() throws Exception {
        File bucket = new File("s3/solralio-keystores/keystores");
        bucket.mkdirs();
        File keystore = new File(bucket, "app1_1.0.p12");
        // Removes a keystore left by an earlier run so a fresh key pair is generated.
        keystore.delete();
        S3Server.genKeyPair(keystore, "app1_1.0", "CN=app1", ksPassword("app1", "1.0", "ck-app1!"));
        Files.write(EMPTY_KEYSTORE.toPath(), new byte[0]);
        s3 = S3Server.start(new File("s3"));
        esb = esb("<property name=\"X-VFI-APP-ID\" expression=\"get-property('transport','X-VFI-APP-ID')\"/>"
                + property("X-VFI-APP-VERSION", "1.0") + property("END_POINT_URL", "https://api.example.com/v1/payments?x=1")
                + property("METHOD", "POST") + property("REQUEST_MESSAGE_TYPE", "application/json")
                + property("current_body", BODY) + mediator(MCOAuth10Mediator.class));
    }

    @AfterClass
    public static void stopS3() {
        s3.stop(0);
    }

    /** The mediator's keystore password: SHA-256 of the XOR of the zero-padded values, Base64. */
    private static String ksPassword(String... values) throws Exception {
        // For app1, 1.0 and ck-app1! the longest value has 8 characters, so app1 pads to 0000app1
        // and 1.0 to 000001.0 before the XOR; the key is generated with the same three values, so
        // the passwords match.
        int length = 0;
        for (String value : values) {
            length = Math.max(length, value.length());
        }
        byte[] xor = new byte[length];
        for (String value : values) {
            // Padding on the left aligns the values at their last character, and two '0' bytes XOR
            // to zero.
            byte[] padded = StringUtils.leftPad(value, length, '0').getBytes();
            for (int i = 0; i < length; i++) {
                xor[i] ^= padded[i];
            }
        }
        return DatatypeConverter.printBase64Binary(MessageDigest.getInstance("SHA-256").digest(xor));
    }

    @Test
    public void signsTheRequestWithTheKeyFromS3() throws Exception {
        // Only the application id varies; the other request properties come from the shared
        // sequence.
        MessageContext mc = send(esb, null, "X-VFI-APP-ID=app1");
        String signature = (String) mc.getProperty("OAUTH-SIGNATURE");
        String bodyHash = DatatypeConverter.printBase64Binary(
                MessageDigest.getInstance("SHA-256").digest(BODY.getBytes(StandardCharsets.UTF_8)));

        assertEquals("true", mc.getProperty("OAUTH-SUCCESS-FLAG"));
        assertTrue(signature, signature.startsWith("OAuth "));
        // The consumer key appears percent-encoded, ! as %21, and equals the third value used for
        // the keystore password.
        assertTrue(signature, signature.contains("oauth_consumer_key=\"ck-app1%21\""));
        assertTrue(signature, signature.contains("oauth_signature_method=\"RSA-SHA256\""));
        // The body hash is Base64 SHA-256 of the body, with its =, + and / percent-encoded as in
        // the header.
        assertTrue(signature, signature.contains("oauth_body_hash=\"" + bodyHash.replace("=", "%3D").replace("+", "%2B").replace("/", "%2F") + "\""));
    }

    @Test
    public void missingConfigurationOrEmptyKeystoreIsAProcessingErrorThatIsNotKept() throws Exception {
        // nobody has no configuration and appe has an empty keystore; both report the same general
        // error instead of throwing.
        for (String app : new String[]{"nobody", "appe"}) {
            MessageContext mc = send(esb, null, "X-VFI-APP-ID=" + app);

            assertEquals(app, "false", mc.getProperty("OAUTH-SUCCESS-FLAG"));
            assertEquals(app, "SYSTEM ERROR - General error", mc.getProperty("X-CP-PROCESSING-ERROR"));
        }

        // After the empty keystore is replaced by a real key pair the same Esb signs for appe, so
        // the earlier failure was not cached.
        EMPTY_KEYSTORE.delete();
        S3Server.genKeyPair(EMPTY_KEYSTORE, "appe_1.0", "CN=appe", ksPassword("appe", "1.0", "ck-appe"));
        assertEquals("true", send(esb, null, "X-VFI-APP-ID=appe").getProperty("OAUTH-SUCCESS-FLAG"));
    }
}
