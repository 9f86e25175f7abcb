/*
 * Checks the RequestProcessingsMediator operations chosen through RP_OPERATION: validating
 * processing-method headers against the connection, backing up and restoring transport headers,
 * building the CGE request and restoring the payload from the CGE response. APP supplies the
 * application identity and copies the processing headers from transport into properties, so each
 * test varies only the headers it sends. Results are read from message properties, the Axis2
 * transport header map and captured Splunk lines.
 */
package com.solralio.esb.custommediators;

import static com.solralio.esb.TestEsb.esb;
import static com.solralio.esb.TestEsb.mediator;
import static com.solralio.esb.TestEsb.property;
import static com.solralio.esb.TestEsb.send;
import static com.solralio.esb.TestEsb.splunkLines;
import static com.solralio.esb.stubs.Esb.headers;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.solralio.esb.stubs.Esb;

import java.nio.charset.StandardCharsets;
import java.util.Map;

import javax.xml.bind.DatatypeConverter;

import org.apache.synapse.MessageContext;
import org.apache.synapse.SynapseException;
import org.apache.synapse.core.axis2.Axis2MessageContext;
import org.junit.Test;

public class RequestProcessingsMediatorTest {

    /**
     * X-CP-PROCESSING-METHOD is copied twice, under its own name and as REQ_PROCESSING_TYPE, so
     * both properties carry the same list.
     */
    private static final String APP = property("X-VFI-APP-ID", "app1") + property("X-VFI-APP-VERSION", "1.0")
            + property("HOST", "api.example.com") + property("LOG_LEVEL", "DEBUG")
            + "<property name=\"X-CP-PROCESSING-METHOD\" expression=\"get-property('transport','X-CP-PROCESSING-METHOD')\"/>"
            + "<property name=\"X-CP-PAN-DATA\" expression=\"get-property('transport','X-CP-PAN-DATA')\"/>"
            + "<property name=\"X-CP-KSN\" expression=\"get-property('transport','X-CP-KSN')\"/>"
            + "<property name=\"X-VFI-GEODATA\" expression=\"get-property('transport','X-VFI-GEODATA')\"/>"
            + "<property name=\"REQ_PROCESSING_TYPE\" expression=\"get-property('transport','X-CP-PROCESSING-METHOD')\"/>";

    /**
     * RP_OPERATION is set right before each mediator, so one sequence can run several operations
     * in order.
     */
    private static String operation(String operation) {
        return property("RP_OPERATION", operation) + mediator(RequestProcessingsMediator.class);
    }

    /**
     * The headers live on the underlying Axis2 context, not in Synapse properties; the cast
     * assumes an Axis2MessageContext.
     */
    private static Map<?, ?> transportHeaders(MessageContext mc) {
        return (Map<?, ?>) ((Axis2MessageContext) mc).getAxis2MessageContext()
                .getProperty(org.apache.axis2.context.MessageContext.TRANSPORT_HEADERS);
    }

    @Test
    public void validateChecksHeadersAndTheConnectionsProcessings() throws Exception {
        Esb esb = esb(APP + operation("REQ_VALIDATE"));

        // Drains earlier lines so the index below counts only this message's lines.
        splunkLines();
        MessageContext none = send(esb, null);
        // Without a processing method nothing is validated, so the valid flag stays unset and the
        // second logged line reports that no processings were sent.
        assertNull(none.getProperty("X-CP-REQUEST-PROCESSING-VALID"));
        assertEquals("End RequestProcessingsMediator (REQ_VALIDATE) - No Processings sent.",
                splunkLines().get(1).getAsJsonObject("messageData").get("details").getAsString());

        // PAN-HEADER needs both PAN data and a KSN; each missing one sets the flag to false with
        // its own error.
        MessageContext noPan = send(esb, null, "X-CP-PROCESSING-METHOD=PAN-HEADER", "X-CP-KSN=ksn1");
        assertEquals("false", noPan.getProperty("X-CP-REQUEST-PROCESSING-VALID"));
        assertEquals("APPLICATION ERROR - PAN data missing", noPan.getProperty("X-CP-PROCESSING-ERROR"));
        MessageContext noKsn = send(esb, null, "X-CP-PROCESSING-METHOD=PAN-HEADER", "X-CP-PAN-DATA=enc");
        assertEquals("APPLICATION ERROR - KSN missing", noKsn.getProperty("X-CP-PROCESSING-ERROR"));

        // The header holds a comma-separated list; each method gets an RP_STATUS_ property of 0
        // and the flag stays unset, so false is written only on failure.
        MessageContext valid = send(esb, null, "X-CP-PROCESSING-METHOD=PANTOKEN-HEADER, PAN-HEADER",
                "X-CP-PAN-DATA=enc", "X-CP-KSN=ksn1");
        assertNull(valid.getProperty("X-CP-REQUEST-PROCESSING-VALID"));
        assertEquals("0", valid.getProperty("RP_STATUS_PANTOKEN-HEADER"));
        assertEquals("0", valid.getProperty("RP_STATUS_PAN-HEADER"));

        // PAN-BODY has all its data yet is rejected as Unauthorized, so app1's connection allows
        // the header methods but not this one.
        MessageContext unauthorized = send(esb, null, "X-CP-PROCESSING-METHOD=PAN-BODY", "X-CP-PAN-DATA=enc",
                "X-CP-KSN=ksn1");
        assertEquals("false", unauthorized.getProperty("X-CP-REQUEST-PROCESSING-VALID"));
        assertEquals("APPLICATION ERROR - Unauthorized", unauthorized.getProperty("X-CP-PROCESSING-ERROR"));
    }

    @Test
    public void restoreHeadersBringsBackTheBackedUpHeaders() throws Exception {
        // The backup is taken before the axis2 TRANSPORT_HEADERS property is removed, and
        // restoring puts back a map equal to the original.
        MessageContext mc = send(esb(operation("REQ_BACKUP_HEADERS")
                + "<property name=\"TRANSPORT_HEADERS\" scope=\"axis2\" action=\"remove\"/>"
                + operation("REQ_RESTORE_HEADERS")), null, "X-VFI-APP-ID=app1", "Host=api.example.com");

        assertEquals("{Host=api.example.com, X-VFI-APP-ID=app1}", transportHeaders(mc).toString());
    }

    @Test
    public void cgeCreateBuildsTheCgeRequest() throws Exception {
        // The correlation id is set as a property and shows up among the rewritten transport
        // headers.
        Esb esb = esb(APP + property("X-VFI-CORRELATION-ID", "c-9") + operation("REQ_CGE_CREATE"));

        // EU_DE_PROD geodata selects the EU host, the data block takes cipher and KSN from the
        // headers plus application, version and scenario s1, and the config block carries the
        // encryption settings; the original body is removed and the headers are replaced by a
        // fixed set.
        MessageContext pan = send(esb, "<payment><pan>PAN-PLACEHOLDER</pan></payment>",
                "X-CP-PROCESSING-METHOD=PAN-HEADER", "X-CP-PAN-DATA=enc", "X-CP-KSN=ksn1", "X-VFI-GEODATA=EU_DE_PROD");
        JsonObject request = JsonParser.parseString((String) pan.getProperty("CGE_REQUEST_JSON")).getAsJsonObject();
        assertEquals("https://cge-eu.example.com/latest/reEncryptPAN", pan.getProperty("uri.var.cge"));
        assertEquals("{\"cipher\":\"enc\",\"ksn\":\"ksn1\",\"appId\":\"app1\",\"version\":\"1.0\",\"scenario\":\"s1\"}",
                sorted(request.getAsJsonObject("data")));
        assertEquals("AES", request.getAsJsonObject("config").get("encryptionAlgo").getAsString());
        assertEquals("k1", request.getAsJsonObject("config").get("encKeyAlias").getAsString());
        assertNull(pan.getEnvelope().getBody().getFirstElement());
        // The serial number header is present but empty because no X-VFI-SERIAL-NUMBER property is
        // set.
        assertEquals("{Connection=Close, Content-Type=application/json, Proxy-Connection=Keep-Alive, "
                + "X-VFI-CORRELATION-ID=c-9, X-VFI-SERIAL-NUMBER=}", transportHeaders(pan).toString());

        // A token request without geodata uses the default host and the token path, with an empty
        // scenario and no config block.
        MessageContext token = send(esb, null, "X-CP-PROCESSING-METHOD=PANTOKEN-HEADER", "X-CP-PAN-DATA=enc",
                "X-CP-KSN=ksn1");
        request = JsonParser.parseString((String) token.getProperty("CGE_REQUEST_JSON")).getAsJsonObject();
        assertEquals("https://cge.example.com/latest/token", token.getProperty("uri.var.cge"));
        assertEquals("", request.getAsJsonObject("data").get("scenario").getAsString());
        assertFalse(request.has("config"));

        // An unknown geodata value fails the mediation, but the processing error is set on the
        // message first.
        MessageContext invalid = esb.newMessage(headers("X-CP-PROCESSING-METHOD=PANTOKEN-HEADER",
                "X-VFI-GEODATA=BAD_GEO"), null);
        try {
            esb.inject(invalid);
            fail("no SynapseException");
        } catch (SynapseException e) {
            assertEquals("SYSTEM ERROR - General error", invalid.getProperty("X-CP-PROCESSING-ERROR"));
        }
    }

    /**
     * Moves the five expected keys into a new object in a fixed order, so the string comparison
     * does not depend on the mediator's key order; the size check then fails on any extra key. The
     * argument is emptied as a side effect.
     */
    private static String sorted(JsonObject object) {
        JsonObject ordered = new JsonObject();
        for (String key : new String[]{"cipher", "ksn", "appId", "version", "scenario"}) {
            ordered.add(key, object.remove(key));
        }
        assertEquals(0, object.size());
        return ordered.toString();
    }

    @Test
    public void restorePayloadEnrichesHeadersOrBodyFromTheCgeResponse() throws Exception {
        // RP_SUCCESS true is set before the operation, and each case supplies the CGE response as
        // a property.
        String restore = property("RP_SUCCESS", "true") + operation("REQ_RESTORE_PAYLOAD_AND_ENRICH_CGE");

        // With an empty body, a PANTOKEN-HEADER result is taken from results under
        // TOKEN-PLACEHOLDER and written to the X-CP-TOKEN-DATA header.
        MessageContext token = send(esb(APP + property("IS_EMPTY_BODY", "true") + property("CGE_RESPONSE",
                "{\"status\": \"success\", \"data\": {\"results\": {\"TOKEN-PLACEHOLDER\": \"tok-1\"}}}") + restore),
                null, "X-CP-PROCESSING-METHOD=PANTOKEN-HEADER");
        assertEquals("tok-1", transportHeaders(token).get("X-CP-TOKEN-DATA"));

        // A status other than success leaves the header out.
        MessageContext failed = send(esb(APP + property("IS_EMPTY_BODY", "true") + property("CGE_RESPONSE",
                "{\"status\": \"error\", \"data\": {}}") + restore), null, "X-CP-PROCESSING-METHOD=PANTOKEN-HEADER");
        assertNull(transportHeaders(failed).get("X-CP-TOKEN-DATA"));

        // For PAN-HEADER the PAN and expiry results go to X-CP-PAN and X-CP-EXP.
        MessageContext pan = send(esb(APP + property("IS_EMPTY_BODY", "true") + property("CGE_RESPONSE",
                "{\"status\": \"success\", \"data\": {\"results\": {\"PAN-PLACEHOLDER\": \"4111\", \"EXP-PLACEHOLDER\": \"12/30\"}}}")
                + restore), null, "X-CP-PROCESSING-METHOD=PAN-HEADER");
        assertEquals("4111", transportHeaders(pan).get("X-CP-PAN"));
        assertEquals("12/30", transportHeaders(pan).get("X-CP-EXP"));

        // For PAN-BODY the original body is kept Base64-encoded in a binary element; the
        // placeholder in it is replaced by the result, so {"pan": "PAN-PLACEHOLDER"} becomes
        // {"pan": "4111"}, and the restored body is again Base64 text.
        String original = DatatypeConverter.printBase64Binary("{\"pan\": \"PAN-PLACEHOLDER\"}".getBytes(StandardCharsets.UTF_8));
        MessageContext body = send(esb(APP + property("IS_EMPTY_BODY", "false")
                + "<property name=\"ORIGINAL_BODY\"><ns:binary xmlns:ns=\"http://ws.apache.org/commons/ns/payload\">"
                + original + "</ns:binary></property>" + property("CGE_RESPONSE",
                "{\"status\": \"success\", \"data\": {\"results\": {\"PAN-PLACEHOLDER\": \"4111\"}}}") + restore),
                null, "X-CP-PROCESSING-METHOD=PAN-BODY");
        assertEquals("true", body.getProperty("IS_BODY_RESTORED_BY_CC"));
        assertEquals("{\"pan\": \"4111\"}", new String(DatatypeConverter.parseBase64Binary(
                body.getEnvelope().getBody().getFirstElement().getText()), StandardCharsets.UTF_8));
    }
}
