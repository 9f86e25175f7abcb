/*
 * Checks the JSON line SplunkGenericLogMediator writes for the ERROR, PERFORMANCE and DEBUG
 * message types. Every message carries the same application, serial number, connection and
 * environment properties, and the shared helper verifies the envelope fields built from them
 * before each test checks the type-specific fields.
 */
package com.solralio.esb.custommediators;

import static com.solralio.esb.TestEsb.esb;
import static com.solralio.esb.TestEsb.mediator;
import static com.solralio.esb.TestEsb.property;
import static com.solralio.esb.TestEsb.send;
import static com.solralio.esb.TestEsb.splunkLines;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import com.google.gson.JsonObject;

import java.util.List;

import org.junit.Test;

public class SplunkGenericLogMediatorTest {

    private static final String MESSAGE = property("X-VFI-APP-ID", "app1") + property("X-VFI-APP-VERSION", "1.0")
            + property("X-VFI-SERIAL-NUMBER", "SN-7") + property("X-VFI-CON-GUID", "conn1")
            + property("X-VFI-CON-HOST", "api.example.com") + property("X-VFI-CON-PROTOCOL", "HTTPS")
            + property("SPLUNK_ENVIRONMENT", "QA") + property("X-VFI-CON-TIMEOUT", "30000") + property("METHOD", "GET");

    /**
     * Drains earlier lines, runs one message through a new Esb and requires exactly one captured
     * line, so logging twice fails here; system is fixed at VFI-C, while subSystem, subject,
     * environment and connectionConfig come from the application id, serial number, environment
     * and connection guid.
     */
    private JsonObject log(String properties) throws Exception {
        splunkLines();
        send(esb(MESSAGE + properties + mediator(SplunkGenericLogMediator.class)), null);
        List<JsonObject> lines = splunkLines();
        assertEquals(1, lines.size());
        JsonObject line = lines.get(0);
        assertEquals("VFI-C", line.get("system").getAsString());
        assertEquals("app1", line.get("subSystem").getAsString());
        assertEquals("SN-7", line.get("subject").getAsString());
        assertEquals("QA", line.get("environment").getAsString());
        assertEquals("conn1", line.getAsJsonObject("messageData").get("connectionConfig").getAsString());
        return line;
    }

    @Test
    public void errorLineCarriesTheErrorFields() throws Exception {
        // ERROR_CODE and HTTP_ERROR_CODE are both set, yet the code field is expected empty.
        JsonObject line = log(property("SPLUNK_MESSAGE_TYPE", "ERROR") + property("SPLUNK_MESSAGE", "Backend failed")
                + property("ERROR_CODE", "0") + property("HTTP_ERROR_CODE", "502") + property("ERROR_NAME", "Timeout")
                + property("ERROR_MESSAGE", "No answer"));
        JsonObject data = line.getAsJsonObject("messageData");

        // Error lines use severity 3, and message, name, details and error message all get the CG-
        // prefix, with name and details both taken from ERROR_NAME.
        assertEquals("3", line.get("severity").getAsString());
        assertEquals("CG- Backend failed", line.get("message").getAsString());
        assertEquals("", data.get("code").getAsString());
        assertEquals("CG- Timeout", data.get("name").getAsString());
        assertEquals("CG- Timeout", data.get("details").getAsString());
        assertEquals("CG- No answer", data.get("message").getAsString());
        // timeout and targetHost come from the connection properties X-VFI-CON-TIMEOUT and
        // X-VFI-CON-HOST.
        assertEquals("30000", data.get("timeout").getAsString());
        assertEquals("api.example.com", data.get("targetHost").getAsString());
    }

    @Test
    public void performanceLineCarriesTheCallFields() throws Exception {
        JsonObject line = log(property("SPLUNK_MESSAGE_TYPE", "PERFORMANCE") + property("SPLUNK_PERF_TIME", "120")
                + property("SPLUNK_HTTP_CODE", "200"));
        JsonObject data = line.getAsJsonObject("messageData");

        // Performance lines use severity 6 and a fixed message; event is the METHOD, time and code
        // come from SPLUNK_PERF_TIME and SPLUNK_HTTP_CODE, and protocol from the connection.
        assertEquals("6", line.get("severity").getAsString());
        assertEquals("Performance logging", line.get("message").getAsString());
        assertEquals("GET", data.get("event").getAsString());
        assertEquals("120", data.get("time").getAsString());
        assertEquals("200", data.get("code").getAsString());
        assertEquals("HTTPS", data.get("protocol").getAsString());
    }

    @Test
    public void debugLineCarriesTheDetails() throws Exception {
        JsonObject line = log(property("SPLUNK_MESSAGE_TYPE", "DEBUG") + property("SPLUNK_MESSAGE", "step")
                + property("SPLUNK_MESSAGE_DETAILS", "step details"));
        JsonObject data = line.getAsJsonObject("messageData");

        // Debug lines use severity 7 and keep the message without the CG- prefix.
        assertEquals("7", line.get("severity").getAsString());
        assertEquals("step", line.get("message").getAsString());
        assertEquals("step details", data.get("details").getAsString());
        // No reqPayload field is written for this message.
        assertFalse(data.has("reqPayload"));
    }
}
