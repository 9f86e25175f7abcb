/*
 * Builds one structured Splunk entry from the properties of a Synapse message context and hands it
 * to one of two loggers. log reads the message type, fills a SplunkLogMessageDataDTO differently
 * for ERROR, PERFORMANCE and DEBUG entries, and then fills the common header fields of a
 * SplunkLogDTO. Request and response payloads come from the two private helpers, which read
 * captured bodies and headers from the context. Defaults for severity, type and system come from a
 * properties file that is loaded once in a static block and shared by every call.
 */
package com.solralio.esb.custommediators.splunklogger;

import com.solralio.esb.custommediators.MediatorUtil;

import java.io.IOException;
import java.io.InputStream;
import java.util.Map;
import java.util.Properties;
import java.util.TreeMap;

import org.apache.log4j.Logger;
import org.apache.synapse.MessageContext;
import org.apache.synapse.core.axis2.Axis2MessageContext;

public class GenericSplunkLogger {

	/**
	 * Set once by the static block and stamped on every entry.
	 */
	private static String splunkDataCenter = null;
	private static final String CG_ERROR_LOG_PREFIX = "CG- ";

	private static final Logger log = Logger.getLogger(GenericSplunkLogger.class);
	private static final String ERROR_MESSAGE = "ERROR";
	private static final String PERFORMANCE_MESSAGE = "PERFORMANCE";
	private static final String DEBUG_MESSAGE = "DEBUG";

	private static Properties properties = new Properties();

	static {
		// Try-with-resources closes the classpath stream; on an IOException the properties stay
		// empty, so each getProperty lookup below returns null.
		try (InputStream in = GenericSplunkLogger.class.getResourceAsStream("/custom.properties")) {
			properties.load(in);
			// A splunk.datacenter JVM system property takes priority over the value in the file.
			splunkDataCenter =  (System.getProperty("splunk.datacenter") != null) ? System.getProperty("splunk.datacenter") : properties.getProperty("splunk.log.data.center.value");
		} catch (IOException e) {
			log.error("Unexpected Error has occurred while reading the properties file.");
		}
	}

	/***
	 * This method decides which splunk logging mode to be used and
	 * set its properties before sending for logging.
	 *
	 * @param mc
	 */
	public static Boolean log (MessageContext mc) {

		String connGuid = MediatorUtil.getProperty(mc, "X-VFI-CON-GUID");
		String targetHost = MediatorUtil.getProperty(mc, "X-VFI-CON-HOST");
		// Kept only when the message type matches none of the three branches, because each branch
		// sets its own severity.
		String severity = properties.getProperty("splunk.log.severity.debug.value");
		String message = MediatorUtil.getProperty(mc, "SPLUNK_MESSAGE");
		// A SPLUNK_MESSAGE_TYPE on the context overrides the configured default; the comparisons
		// below are exact and case-sensitive, so a value such as error matches no branch.
		String messageType = (mc.getProperty("SPLUNK_MESSAGE_TYPE") != null) ? mc.getProperty("SPLUNK_MESSAGE_TYPE").toString() : properties.getProperty("splunk.log.message.type.value");
		// Becomes true only in the ERROR branch when payloads are captured, and then sends the
		// entry to IntegrationSplunkLogger.
		Boolean isIntegrationLog = false;

		/**
		 * Pre-MessageData properties.
		 */
		SplunkLogDTO splunkLog = new SplunkLogDTO();

		/**
		 * Message-Data properties.
		 */
		SplunkLogMessageDataDTO md = new SplunkLogMessageDataDTO();

		if (messageType.equals(ERROR_MESSAGE)) {

			/**
			 * This will decide the appropriate log4j config to be used
			 */
			Boolean reqPayloadFlag  =  Boolean.parseBoolean((mc.getProperty("LOG_REQUEST_PAYLOAD") != null) ? mc.getProperty("LOG_REQUEST_PAYLOAD").toString() : "false");
			// parseBoolean ignores case, so TRUE enables the flag; any other value, or no value at
			// all, disables it.
			Boolean resPayloadFlag = Boolean.parseBoolean((mc.getProperty("LOG_RESPONSE_PAYLOAD") != null) ? mc.getProperty("LOG_RESPONSE_PAYLOAD").toString() : "false");
			Boolean logPayloadNow = false;
		    // Unlike the flags above, this compares the raw property to the String "true", so a
		    // Boolean value or different casing does not count.
		    if (mc.getProperty("LOG_DEBUG_PAYLOAD_NOW") != null && mc.getProperty("LOG_DEBUG_PAYLOAD_NOW").equals("true"))  {
		    	logPayloadNow = true;
		    }

			log.debug("inside error log: req-"+reqPayloadFlag+", res-"+resPayloadFlag+", now-"+logPayloadNow);

		    // Payloads are captured only when a direction flag and the now flag are both set;
		    // either direction flag then captures the request payload, and also the response
		    // payload on a response flow.
		    if (reqPayloadFlag || resPayloadFlag) {
		    	if (logPayloadNow) {
			    	isIntegrationLog = true;

					/**
					 * Response payload
					 */
			if (mc.isResponse()) {

				org.apache.axis2.context.MessageContext axis2MC = ((Axis2MessageContext) mc).getAxis2MessageContext();
				// Transport headers are cast to TreeMap and printed with its toString, e.g.
				// {Content-Type=text/xml}.
				Map responseHeaders = (TreeMap) axis2MC.getProperty(
						org.apache.axis2.context.MessageContext.TRANSPORT_HEADERS);
				// Joins the status code and its text with a space, e.g. 200 and OK give "200 OK";
				// a missing part becomes empty.
				String responseHttp = ((axis2MC.getProperty("HTTP_SC") != null) ? axis2MC.getProperty("HTTP_SC").toString() : "") + " " + ((axis2MC.getProperty("HTTP_SC_DESC") != null ) ? axis2MC.getProperty("HTTP_SC_DESC").toString() : "");
				md.setResPayload(MediatorUtil.sanitize(responseHttp + " " + responseHeaders.toString() + " " + getResponsePayload(mc)));

			}
			/**
			 * Request payload
			 */
			String requestPath =  MediatorUtil.getProperty(mc, "REQUEST_HTTP");
			String requestHeaders =  MediatorUtil.getProperty(mc, "REQUEST_HEADERS");
			md.setReqPayload(MediatorUtil.sanitize(requestPath + " " + requestHeaders + " " + getRequestPayload(mc)));
		    }
		}

		    // Runs for every ERROR entry, with or without payloads; SPLUNK_SEVERITY overrides the
		    // configured error severity.
		    severity = (mc.getProperty("SPLUNK_SEVERITY") != null) ? mc.getProperty("SPLUNK_SEVERITY").toString() : properties.getProperty("splunk.log.severity.value");
			message = CG_ERROR_LOG_PREFIX + MediatorUtil.getProperty(mc, "SPLUNK_MESSAGE");

				// Set the error code
				String errorCode = !MediatorUtil.getProperty(mc, "ERROR_CODE").equals("") ? MediatorUtil.getProperty(mc, "ERROR_CODE") : MediatorUtil.getProperty(mc, "HTTP_ERROR_CODE");
				// ERROR_CODE is used when non-empty, otherwise HTTP_ERROR_CODE; a result of "0" is
				// blanked so it is not logged as a code.
				if (errorCode.equals("0")) {
					errorCode = "";
				}

				// Set the error name
				String errorName = MediatorUtil.getProperty(mc, "ERROR_NAME");
				// Only a non-empty name gets the CG- prefix, so an absent name stays empty instead
				// of becoming a bare prefix.
				errorName = !errorName.equals("") ? CG_ERROR_LOG_PREFIX + errorName : "";

				// Set the error details
				String errorDetails = MediatorUtil.getProperty(mc, "ERROR_EXCEPTION");
				// Falls back to errorName, which already carries the prefix; e.g. no exception and
				// name Timeout gives the details "CG- Timeout".
				errorDetails = !errorDetails.equals("") ? (CG_ERROR_LOG_PREFIX + errorDetails) : errorName;

				// Set the error message
				String errorMessage = MediatorUtil.getProperty(mc, "ERROR_MESSAGE");
				// An empty ERROR_MESSAGE falls back to the SPLUNK_MESSAGE text prefixed just
				// above, so either way the result carries exactly one CG- prefix.
				errorMessage = errorMessage.equals("") ? message: (CG_ERROR_LOG_PREFIX + errorMessage);

				// Set the timeout value
				String timeout = MediatorUtil.getProperty(mc, "END_POINT_TIMEOUT");
				// The endpoint timeout wins over the connection's timeout; md.timeout stays null
				// when both are empty.
				timeout = timeout.equals("") ? MediatorUtil.getProperty(mc, "X-VFI-CON-TIMEOUT") : timeout;
				if (!timeout.equals("")) {
					md.setTimeout(timeout);
				}

			// Set the error message details in message data
			md.setMessage(errorMessage);
			md.setDetails(errorDetails);
			md.setName(errorName);
			md.setCode(errorCode);
			md.setProtocol(MediatorUtil.getProperty(mc, "X-VFI-CON-PROTOCOL"));
			md.setTargetHost(targetHost);
		}

		/**
		 * PERFORMANCE_MESSAGE
		 */
         else if (messageType.equals(PERFORMANCE_MESSAGE)) {

			 log.debug("inside perf log");

			/**
			 * Populate the Message data.
			 */
			md.setEvent(MediatorUtil.getProperty(mc, "METHOD"));
			md.setProtocol(MediatorUtil.getProperty(mc, "X-VFI-CON-PROTOCOL"));
			md.setTargetHost(targetHost);
			// Time and HTTP code are copied as given from the context; nothing here measures them.
			md.setTime(MediatorUtil.getProperty(mc, "SPLUNK_PERF_TIME"));
			md.setCode(MediatorUtil.getProperty(mc, "SPLUNK_HTTP_CODE"));

			// Set the timeout value
			String timeout = MediatorUtil.getProperty(mc, "END_POINT_TIMEOUT");
			timeout = timeout.equals("") ? MediatorUtil.getProperty(mc, "X-VFI-CON-TIMEOUT") : timeout;
			if (!timeout.equals("")) {
				md.setTimeout(timeout);
			}

			/**
			 * Message.
			 */
			severity = properties.getProperty("splunk.log.severity.perf.value");
			// Fixed text, so any SPLUNK_MESSAGE read earlier is discarded for performance entries.
			message = "Performance logging";

		}

		else if (messageType.equals(DEBUG_MESSAGE)) {

			/**
			 * Severity
			 */
			severity = properties.getProperty("splunk.log.severity.debug.value");

			// Payloads are logged only when both the per-message LOG_DEBUG_PAYLOAD_NOW and the
			// LOG_DEBUG_PAYLOADS switch parse as true.
			Boolean logPayloadNow = Boolean.parseBoolean((mc.getProperty("LOG_DEBUG_PAYLOAD_NOW") != null) ? mc.getProperty("LOG_DEBUG_PAYLOAD_NOW").toString() : "false");
			Boolean logPayloadSysParam = Boolean.parseBoolean((mc.getProperty("LOG_DEBUG_PAYLOADS") != null) ? mc.getProperty("LOG_DEBUG_PAYLOADS").toString() : "false");

			// Default details, replaced further down when payloads are logged.
			md.setDetails(MediatorUtil.getProperty(mc, "SPLUNK_MESSAGE_DETAILS"));

			if (logPayloadNow && logPayloadSysParam) {
				/**
				 * Response payload
				 */
				Boolean finalRequest  = Boolean.parseBoolean((mc.getProperty("FINAL_REQUEST") != null) ? mc.getProperty("FINAL_REQUEST").toString() : "false");
                // A response flow gives Response; otherwise FINAL_REQUEST true gives Backend, else
                // Request. E.g. a request with FINAL_REQUEST=true yields the message "Backend
                // Payload" and the details "Debug Log for the backend payload".
                String isReqRes = (mc.isResponse()) ? "Response" : finalRequest ? "Backend" : "Request";
                message = isReqRes + " Payload";
				md.setDetails("Debug Log for the " + isReqRes.toLowerCase() + " payload");

				if (mc.isResponse()) {

					org.apache.axis2.context.MessageContext axis2MC = ((Axis2MessageContext) mc).getAxis2MessageContext();
					Map headers = (TreeMap) axis2MC.getProperty(
							org.apache.axis2.context.MessageContext.TRANSPORT_HEADERS);
					String responseHttp = ((axis2MC.getProperty("HTTP_SC") != null) ? axis2MC.getProperty("HTTP_SC").toString() : "") + " " + ((axis2MC.getProperty("HTTP_SC_DESC") != null ) ? axis2MC.getProperty("HTTP_SC_DESC").toString() : "");
					md.setResPayload(MediatorUtil.sanitize(responseHttp + " " + headers.toString() + " " + getResponsePayload(mc)));

				} else {
					/**
					 * Request payload
					 */
					String requestPath =  MediatorUtil.getProperty(mc, "REQUEST_HTTP");
					String requestHeaders =  MediatorUtil.getProperty(mc, "REQUEST_HEADERS");
					// getRequestPayload picks the matching body: FINAL_REQUEST_BODY in the Backend
					// case, INIT_MSG in the Request case.
					md.setReqPayload(MediatorUtil.sanitize(requestPath + " " + requestHeaders + " " + getRequestPayload(mc)));
				}
			}
		}

		/**
		 * Message data values
		 */
		md.setSponsor(MediatorUtil.getProperty(mc, "X-VFI-SPONSOR-ID"));
		// These two, and the header fields below, are set for every message type, including one
		// that matched no branch.
		md.setConnectionConfig(connGuid);

		/**
		 * The below code will set the splunk log's properties.
		 */
		splunkLog.setEnvironment(MediatorUtil.getProperty(mc, "SPLUNK_ENVIRONMENT"));
		splunkLog.setSystem(properties.getProperty("splunk.log.system.value"));
		splunkLog.setDataCenter(splunkDataCenter);
		splunkLog.setCorrelationId(MediatorUtil.getProperty(mc, "X-VFI-CORRELATION-ID"));
		splunkLog.setSubSystem(MediatorUtil.getProperty(mc, "X-VFI-APP-ID"));
		splunkLog.setVersion(MediatorUtil.getProperty(mc, "X-VFI-APP-VERSION"));
		splunkLog.setSubject(MediatorUtil.getProperty(mc, "X-VFI-SERIAL-NUMBER"));
		splunkLog.setProxyVersion(MediatorUtil.getProperty(mc, "X-VFI-PROXY-VERSION"));

		splunkLog.setMessageType(messageType);
		splunkLog.setSeverity(severity);
		splunkLog.setMessage(message);
		splunkLog.setMessageData(md);

		// Both loggers serialize the entry with toJsonString and log it at info; they differ only
		// in logger category, so the logging configuration can route integration entries
		// separately.
		if (isIntegrationLog) {
			IntegrationSplunkLogger.log(splunkLog);
		} else {
			StandardSplunkLogger.log(splunkLog);
		}

		// Returns true whenever it completes; failures while reading the request payload are
		// absorbed in getRequestPayload.
		return true;
	}

	/***
	 * To populate the request payload from different mediator context
	 *
	 * @param mc
	 * @return String
	 */
	private static String getRequestPayload(MessageContext mc) {
		String payload = "";

		try {
			Boolean finalRequest  = Boolean.parseBoolean((mc.getProperty("FINAL_REQUEST") != null) ? mc.getProperty("FINAL_REQUEST").toString() : "false");

			// Uses the backend-bound body when FINAL_REQUEST is set, otherwise the initial
			// incoming message; a missing property gives an empty payload.
			if (finalRequest) {

				payload = (mc.getProperty("FINAL_REQUEST_BODY") != null) ? mc.getProperty("FINAL_REQUEST_BODY").toString() : "";

			} else {

				payload = (mc.getProperty("INIT_MSG") != null) ? mc.getProperty("INIT_MSG").toString() : "";

			}
				// Defaults to text/xml when no request content type was recorded.
				String requestMessageType = (mc.getProperty("REQUEST_MESSAGE_TYPE") != null) ? mc.getProperty("REQUEST_MESSAGE_TYPE").toString() : "text/xml";

				// Bodies flagged as empty skip conversion; IS_EMPTY_BODY must be present, because
				// calling toString on a null property throws and the catch then returns the
				// placeholder.
				if (!mc.getProperty("IS_EMPTY_BODY").toString().equals("true")) {
					payload = MediatorUtil.getPayloadData(requestMessageType, payload);
				}

				return payload;

			} catch (Exception e) {
				// Any failure is logged by its message only and replaced by the placeholder, so
				// the Splunk entry is still written.
				log.error(e.getMessage());
			}

		return "[ESB can't get request message]";
	}

	/***
	 * To populate the response payload from different mediator context
	 * 
	 * @param mc
	 * @return PayloadData
	 */
	private static String getResponsePayload(MessageContext mc) {

		String payload = (mc.getEnvelope().getBody() != null) ? mc.getEnvelope().getBody().toString() : "";
		String responseMessageType  =  "text/xml";

		// A non-empty SPLUNK_RESPONSE_MESSAGE replaces the envelope body, and its type property is
		// read only in that case, so an envelope body is always converted as text/xml.
		if (mc.getProperty("SPLUNK_RESPONSE_MESSAGE") != null && !mc.getProperty("SPLUNK_RESPONSE_MESSAGE").equals("")) {
			payload = mc.getProperty("SPLUNK_RESPONSE_MESSAGE").toString();

			if (mc.getProperty("SPLUNK_RESPONSE_MESSAGE_TYPE") != null && !mc.getProperty("SPLUNK_RESPONSE_MESSAGE_TYPE").equals("")) {
				responseMessageType  = mc.getProperty("SPLUNK_RESPONSE_MESSAGE_TYPE").toString();
			}
		}

		return MediatorUtil.getPayloadData(responseMessageType, payload);
	}
}
