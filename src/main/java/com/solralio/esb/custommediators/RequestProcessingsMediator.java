/*
 * Runs one of five request-side steps on a Synapse message, chosen by the RP_OPERATION property,
 * so a mediation flow calls this mediator several times on the same message context. Validation
 * checks the X-CP processing headers and looks up each requested processing in the registry
 * through a chain of application, connection config and processings resources. Header backup and
 * restore save and put back the Axis2 transport header map around an outbound call. CGE creation
 * builds a JSON request and target URL for CGExtension and replaces the transport headers.
 * Enrichment reads the CGExtension reply and writes its results into the request headers or the
 * original body. Calls share state only through message context properties, so the restore and
 * enrich steps depend on properties that earlier steps or the flow must already have set.
 */
package com.solralio.esb.custommediators;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.internal.LinkedTreeMap;
import com.solralio.esb.custommediators.dataobjects.CGERequest;
import com.solralio.esb.custommediators.dataobjects.CGEResponse;
import com.solralio.esb.custommediators.splunklogger.GenericSplunkLogger;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Properties;
import java.util.TreeMap;

import org.apache.axiom.om.OMNode;
import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.apache.synapse.MessageContext;
import org.apache.synapse.SynapseException;
import org.apache.synapse.core.axis2.Axis2MessageContext;
import org.apache.synapse.mediators.AbstractMediator;
import org.apache.synapse.registry.Registry;

/**
 * Holds no per-message fields; the only shared state is the static logger, whose level mediate
 * resets for every message it handles.
 */
public class RequestProcessingsMediator extends AbstractMediator {
        
    private static final Logger log = Logger.getLogger(RequestProcessingsMediator.class);
    
    /**
     * Middle segment of a processings registry key, which has the form
     * connectionConfigGuid_PRE_processingName.
     */
    private static final String PROCESSINGS_TYPE_REQUEST              = "PRE";
    /**
     * Last fallback read by prepareUrlForCGE; fetchUrlForCGE throws a SynapseException when this
     * resource has no value, instead of returning null.
     */
    private static final String DEFAULT_CGE_URL_KEY                   = "gov:/solralio/systemparameters/Default_CGExtensionURL";

    /**
     * Registry path prefixes; each lookup appends a key built from message properties or from
     * resource guids.
     */
    private static final String SYSTEM_PARAM_PREFIX                   = "gov:/solralio/systemparameters/";
    private static final String APP_PREFIX                            = "gov:/solralio/applications/";
    private static final String CON_CONFIG_PREFIX                     = "gov:/solralio/connectionconfigs/";
    private static final String PROCESSINGS_PREFIX                    = "gov:/solralio/processings/";
    private static final String ENC_CONFIG_PREFIX                     = "gov:/solralio/encryptionconfigs/";

    /**
     * Values compared with RP_OPERATION in mediate; any other value matches no case and only
     * produces the start and end log entries.
     */
    private static final String OPERATION_REQ_VALIDATE                = "REQ_VALIDATE";
    private static final String OPERATON_REQ_BACKUP_HEADERS           = "REQ_BACKUP_HEADERS";
    private static final String OPERATON_REQ_RESTORE_HEADERS          = "REQ_RESTORE_HEADERS";
    private static final String OPERATION_REQ_CGE_CREATE              = "REQ_CGE_CREATE";
    private static final String OPERATION_REQ_RESTORE_PAYLOAD_AND_ENRICH_CGE    = "REQ_RESTORE_PAYLOAD_AND_ENRICH_CGE";

    /**
     * Values of REQ_PROCESSING_TYPE. They pick the CGExtension path and whether enrichment writes
     * results into headers (no "BODY" in the name) or into the body.
     */
    private static final String REQ_PROCESSING_TYPE_PANTOKEN_HEADER   = "PANTOKEN-HEADER";
    private static final String REQ_PROCESSING_TYPE_PANTOKEN_BODY     = "PANTOKEN-BODY";
    private static final String REQ_PROCESSING_TYPE_REENCRYPT_BODY    = "PAN-BODY";
    private static final String REQ_PROCESSING_TYPE_REENCRYPT_HEADER  = "PAN-HEADER";
    /**
     * Appended to the resolved CGExtension base URL and stored as uri.var.cge.
     */
    private static final String REQ_PROCESSING_URI_PANTOKEN           = "/latest/token";
    private static final String REQ_PROCESSING_URI_REENCRYPT          = "/latest/reEncryptPAN";

    /**
     * The three results of validateRequestProcessings, which mediate maps to its end-of-run log
     * text.
     */
    private static final String REQ_PROCESSING_VALID                  = "VALID";
    private static final String REQ_PROCESSING_INVALID                = "INVALID";
    private static final String REQ_PROCESSING_NONE                   = "NONE";
 
//-- *********************************************************************************************
//--   method:  validateRequestProcessings
//--  purpose:  validate request processings based on info in registry
//-- *********************************************************************************************    
    private String validateRequestProcessings(org.apache.synapse.MessageContext mc) {

        // Returns NONE when no processing method header is sent and INVALID when a required header
        // is missing, a processing is not found for the connection config, or a lookup throws;
        // otherwise it returns VALID. Only the INVALID result writes the error properties read
        // later in the flow.
        String logMessageData = "";
        String logMessageName = "";
        String processingError = "";
        // Starts as VALID; each later step can only move it to NONE or INVALID, never back to
        // VALID.
        String isRPValid = REQ_PROCESSING_VALID;        //1. check valid
        String reqProcessingMethod = getProperty(mc, "X-CP-PROCESSING-METHOD");
        String panData = getProperty(mc, "X-CP-PAN-DATA");
        String ksnData = getProperty(mc, "X-CP-KSN");




        // An empty method gives NONE, but step 2 can still turn it into INVALID when PAN data or a
        // KSN is sent without a method.
        if (reqProcessingMethod.equals("")) {
            isRPValid = REQ_PROCESSING_NONE;
        }




        //2. check mandatory headers
            String missingAttribute = "";
            // contains("PAN") matches both the PANTOKEN-* and PAN-* types, so "PANTOKEN-HEADER"
            // needs both PAN data and a KSN. PAN data is checked first, so only one missing header
            // is reported.
            if (reqProcessingMethod.contains("PAN"))  {
                if (panData.equals("")) {
                    missingAttribute = "X-CP-PAN-DATA when X-CP-PROCESSING-METHOD contains PAN processings";
                    processingError = "APPLICATION ERROR - PAN data missing";
                } else if (ksnData.equals("")) {
                    missingAttribute = "X-CP-KSN when X-CP-PROCESSING-METHOD contains PAN processings";
                    processingError = "APPLICATION ERROR - KSN missing";
                }
            } else if (!panData.equals("") && reqProcessingMethod.equals("")) {
                missingAttribute = "X-CP-PROCESSING-METHOD when X-CP-PAN-DATA is present";
                processingError = "APPLICATION ERROR - Processing method missing";
            } else if (!ksnData.equals("") && reqProcessingMethod.equals("")){
                missingAttribute = "X-CP-PROCESSING-METHOD when X-CP-KSN is present";
                processingError = "APPLICATION ERROR - Processing method missing";
            }
            // A missing header overrides both VALID and NONE, which also skips the registry checks
            // below.
            if (!missingAttribute.equals("")) {
                logMessageData = String.format("Missing mandatory header %s", missingAttribute);
                logMessageName = String.format("Missing Request Processing Header");
                isRPValid = REQ_PROCESSING_INVALID;
            }




        // Registry lookups run only while still VALID, so NONE and missing-header results never
        // touch the registry.
        if (isRPValid.equals(REQ_PROCESSING_VALID)) {
            //3. check authorization in connection config
            //4. check existing in processings
            try {
                Registry registry = mc.getConfiguration().getRegistry();

                //Get connection config guid
                String appKey = (String)mc.getProperty("X-VFI-APP-ID") + "_" + (String)mc.getProperty("X-VFI-APP-VERSION");
                // Application key is appId_version; for example, app "A1" version "2" reads the
                // applications resource "A1_2". Its guid plus the HOST property forms the
                // connection config key.
                Properties applicationResource = MediatorUtil.getRegistryProperties(mc, APP_PREFIX + appKey, registry);
                if (applicationResource == null || applicationResource.getProperty("guid") == null) {
                    log.error(APP_PREFIX + appKey + " is null");
                }

                String conKey = applicationResource.getProperty("guid").toString() + "_" + (String)mc.getProperty("HOST");
                Properties connConfResource = MediatorUtil.getRegistryProperties(mc, CON_CONFIG_PREFIX + conKey, registry);
                if (connConfResource == null || connConfResource.getProperty("guid") == null) {
                    log.error(CON_CONFIG_PREFIX + conKey + " is null");
                }

                // Every requested processing is looked up under this connection config guid with
                // the request type segment.
                String processingsKeyPrefix = connConfResource.getProperty("guid").toString() + "_" + PROCESSINGS_TYPE_REQUEST + "_";
                // Comma list with each entry trimmed: "PAN-BODY, PANTOKEN-HEADER" looks up
                // guid_PRE_PAN-BODY and guid_PRE_PANTOKEN-HEADER. The loop does not stop at a
                // failure, so a later unmatched entry overwrites the error text of an earlier one.
                String[] processings = reqProcessingMethod.split(",");
                for (String processing : processings) {
                    processing = processing.trim();
                    String processingsKey = processingsKeyPrefix + processing;
                    Properties processingsResource = MediatorUtil.getRegistryProperties(mc, PROCESSINGS_PREFIX + processingsKey, registry);
                    if (processingsResource != null && processingsResource.getProperty("guid") != null) {
                        log.debug("validate ok: " + processing + " (" + processingsResource.getProperty("guid") + ")");
                        // Marks each authorized processing with RP_STATUS_<name> = "0"; these are
                        // set even when another entry in the list fails.
                        mc.setProperty("RP_STATUS_" + processing, "0");
                    } else {
                        log.info(PROCESSINGS_PREFIX + processingsKey + " is null");
                        logMessageName = "Unauthorized. Request Processings unmatched.";
                        logMessageData = String.format("Request Processing '%s' is not allowed for connection config '%s'", processing, connConfResource.getProperty("guid"));
                        isRPValid = REQ_PROCESSING_INVALID;
                        processingError = "APPLICATION ERROR - Unauthorized";
                    }

                }
            } catch (Exception e) {
                // Any exception from the lookups, including runtime ones, lands here and makes the
                // result INVALID with a general system error. This replaces any authorization
                // error already recorded.
                e.printStackTrace();
                log.error(e.getMessage());
                logMessageName = "Request Processings could not be read from connection config";
                logMessageData = e.getMessage();
                isRPValid = REQ_PROCESSING_INVALID;
                processingError = "SYSTEM ERROR - General error";
            }
        } 
        
        // Error properties are written only for INVALID, so VALID and NONE leave earlier values of
        // these properties untouched.
        if (isRPValid.equals(REQ_PROCESSING_INVALID)) {
            mc.setProperty("X-CP-REQUEST-PROCESSING-VALID", "false");
            mc.setProperty("X-CP-PROCESSING-ERROR", processingError);
            mc.setProperty("ERROR_NAME", logMessageName);
            mc.setProperty("ERROR_EXCEPTION", logMessageData);
        }

        return isRPValid;
    }

//-- *********************************************************************************************
//--   method:  backupRequestHeaders
//--  purpose:  save all request headers for later use of CGExtension
//-- *********************************************************************************************
    private void backupRequestHeaders(org.apache.synapse.MessageContext mc) {
        // Stores the current header map reference under TRANSPORT_HEADERS_BACKUP; this method
        // makes no copy. setHeadersForCGE installs a new map rather than editing this one.
        log.debug("backupRequestHeaders");
        org.apache.axis2.context.MessageContext axis2MC = ((Axis2MessageContext) mc).getAxis2MessageContext();
        
        // The cast requires the transport to have stored a TreeMap; any other Map type throws
        // ClassCastException here.
        Map headers = (TreeMap)axis2MC.getProperty(org.apache.axis2.context.MessageContext.TRANSPORT_HEADERS);
        mc.setProperty("TRANSPORT_HEADERS_BACKUP", headers);
    }

//-- *********************************************************************************************
//--   method:  restoreRequestHeaders
//--  purpose:  restore all headers saved earlier
//-- *********************************************************************************************
    private void restoreRequestHeaders(org.apache.synapse.MessageContext mc) {
        log.debug("restoreRequestHeaders");
        org.apache.axis2.context.MessageContext axis2MC = ((Axis2MessageContext) mc).getAxis2MessageContext();
        // Reads the map saved by backupRequestHeaders, so backup must run earlier on the same
        // message context; without it the header property is set to whatever the missing backup
        // property returns.
        Map restoredHeaders = (TreeMap)mc.getProperty("TRANSPORT_HEADERS_BACKUP");
        axis2MC.setProperty(org.apache.axis2.context.MessageContext.TRANSPORT_HEADERS, restoredHeaders);

    }

//-- *********************************************************************************************
//--   method:  restoreRequestBody
//--  purpose:  restore original body with updated values from CGExtension
//-- *********************************************************************************************    
    private void restoreRequestBody(org.apache.synapse.MessageContext mc, String payload, String originalPayload) {
        // IS_EMPTY_BODY must be set, because toString is called on it. An empty body keeps its
        // current envelope and leaves IS_BODY_RESTORED_BY_CC unset.
        if ( mc.getProperty("IS_EMPTY_BODY").toString().equals("true") ) return;
        // Only the first 12 characters of the original payload are searched for ":binary". A match
        // rebuilds the body as binary content; otherwise the flag is set to "false" and the
        // envelope is left as it is.
        if (!originalPayload.substring(0, Math.min(originalPayload.length(), 12)).contains(":binary")) {
            mc.setProperty("IS_BODY_RESTORED_BY_CC", "false");
            
        } else {
            mc.setProperty("IS_BODY_RESTORED_BY_CC", "true");
            // The updated payload is encoded as UTF-8 and streamed through a data handler inside
            // an element with the relay binary content QName, in a fresh SOAP 1.1 envelope.
            InputStream inputStream = new ByteArrayInputStream(payload.getBytes(StandardCharsets.UTF_8));
            org.apache.axiom.soap.SOAPFactory factory = org.apache.axiom.om.OMAbstractFactory.getSOAP11Factory();
            org.apache.axiom.soap.SOAPEnvelope env = factory.getDefaultEnvelope();
            if (inputStream != null) {
                org.apache.axiom.om.OMNamespace ns = factory.createOMNamespace(org.apache.synapse.transport.passthru.util.RelayConstants.BINARY_CONTENT_QNAME.getNamespaceURI(), "ns");
                org.apache.axiom.om.OMElement omEle = factory.createOMElement(org.apache.synapse.transport.passthru.util.RelayConstants.BINARY_CONTENT_QNAME.getLocalPart(), ns);
                org.wso2.carbon.relay.StreamingOnRequestDataSource ds = new org.wso2.carbon.relay.StreamingOnRequestDataSource(inputStream);
                javax.activation.DataHandler dataHandler = new javax.activation.DataHandler(ds);
                org.apache.axiom.om.OMText textData = factory.createOMText(dataHandler, true);
                omEle.addChild(textData);
                env.getBody().addChild(omEle);
            }
            try {
                // A failure to set the envelope is logged and not rethrown, so mediation
                // continues.
                mc.setEnvelope(env);
            } catch (org.apache.axis2.AxisFault e) {
                log.error("Error occurred while setting the new message context envelope.", e);
            }
        }
    }

//-- *********************************************************************************************
//--   method:  setHeadersForCGE
//--  purpose:  set headers for CGExtension POST
//-- ********************************************************************************************* 
    private void setHeadersForCGE(org.apache.synapse.MessageContext mc) {
        log.debug("setHeadersForCGE");
        org.apache.axis2.context.MessageContext axis2MC = ((Axis2MessageContext) mc).getAxis2MessageContext();
            /*
            Connection: Close
            Content-Type: application/json
            Proxy-Connection: Keep-Alive
            X-VFI-SERIAL-NUMBER: Pstn 0.0
            X-VFI-CORRELATION-ID: 000012345
        */
        String correlationId = getProperty(mc, "X-VFI-CORRELATION-ID");
        // Missing correlation ID or serial number become empty strings through getProperty instead
        // of null header values.
        String serialNumber = getProperty(mc, "X-VFI-SERIAL-NUMBER");
        // Replaces the whole transport header map with these five entries, so none of the client's
        // original headers go to CGExtension. backupRequestHeaders has to run first for them to be
        // restored later.
        TreeMap<String,String> cgeHeadersMap = new TreeMap<String, String>();
        cgeHeadersMap.put("Connection", "Close");
        cgeHeadersMap.put("Content-Type", "application/json");
        cgeHeadersMap.put("Proxy-Connection", "Keep-Alive");
        cgeHeadersMap.put("X-VFI-SERIAL-NUMBER", serialNumber);
        cgeHeadersMap.put("X-VFI-CORRELATION-ID", correlationId);

        axis2MC.setProperty(org.apache.axis2.context.MessageContext.TRANSPORT_HEADERS, cgeHeadersMap);
    }

//-- *********************************************************************************************
//--   method:  setRequestPropertyForCGE
//--  purpose:  put together JSON for CGExtension
//-- *********************************************************************************************    
    private void setRequestPropertyForCGE(org.apache.synapse.MessageContext mc) throws SynapseException {
        // Builds the CGExtension request: it resolves the base URL, sets uri.var.cge for the
        // processing type, fills data and optional config maps, serializes them with Gson into
        // CGE_REQUEST_JSON, and empties the SOAP body.
        String request = "";
        // REQ_PROCESSING_TYPE must be set before this operation; a null value makes the switch
        // below throw NullPointerException.
        String reqProcessingType = (String)mc.getProperty("REQ_PROCESSING_TYPE");

        Registry registry = mc.getConfiguration().getRegistry();
        // Not caught in mediate, so this exception leaves the mediator.
        if (registry == null) {
            log.error("Registry reference is null");
            throw new SynapseException("Registry reference is null");
        }
        log.debug("prepareUrlForCGE");
        // Resolved before the body is built; it can throw when the default URL is missing or
        // malformed.
        String CGExtensionURL = prepareUrlForCGE(mc, registry);

        log.debug("prepareBodyForCGE");
        CGERequest cgeRequestObj = new CGERequest();

        // Request data is copied straight from the validated message properties; appId and version
        // also drive the registry keys below.
        HashMap<String, Object> data = new HashMap<String, Object>();
        data.put("cipher", (String)mc.getProperty("X-CP-PAN-DATA"));
        data.put("ksn",(String)mc.getProperty("X-CP-KSN"));
        data.put("appId", (String)mc.getProperty("X-VFI-APP-ID"));
        data.put("version", (String)mc.getProperty("X-VFI-APP-VERSION"));

        // Any type outside these four sets no uri.var.cge, leaving any earlier value in place.
        switch(reqProcessingType) {
            case REQ_PROCESSING_TYPE_PANTOKEN_HEADER:                 //PANTOKEN
            case REQ_PROCESSING_TYPE_PANTOKEN_BODY:
                mc.setProperty("uri.var.cge", CGExtensionURL + REQ_PROCESSING_URI_PANTOKEN);
                break;
            case REQ_PROCESSING_TYPE_REENCRYPT_BODY:                  //REENCRYPT
            case REQ_PROCESSING_TYPE_REENCRYPT_HEADER:
                mc.setProperty("uri.var.cge", CGExtensionURL + REQ_PROCESSING_URI_REENCRYPT);
                break;
        }

        //Get connection config guid
        String appKey = (String)mc.getProperty("X-VFI-APP-ID") + "_" + (String)mc.getProperty("X-VFI-APP-VERSION");
        // Repeats the application and connection config lookup chain from validation, but only for
        // the single REQ_PROCESSING_TYPE; for example, connGuid_PRE_PAN-BODY.
        Properties applicationResource = MediatorUtil.getRegistryProperties(mc, APP_PREFIX + appKey, registry);
        if (applicationResource == null || applicationResource.getProperty("guid") == null) {
            log.error(APP_PREFIX + appKey + " is null");
        }

        String conKey = applicationResource.getProperty("guid").toString() + "_" + (String)mc.getProperty("HOST");
        Properties connConfResource = MediatorUtil.getRegistryProperties(mc, CON_CONFIG_PREFIX + conKey, registry);
        if (connConfResource == null || connConfResource.getProperty("guid") == null) {
            log.error(CON_CONFIG_PREFIX + conKey + " is null");
        }
        String processingsKey = connConfResource.getProperty("guid").toString() + "_" + PROCESSINGS_TYPE_REQUEST + "_" + reqProcessingType;
        log.debug("processingsKey: " + processingsKey);
        Properties processingsResource = MediatorUtil.getRegistryProperties(mc, PROCESSINGS_PREFIX + processingsKey, registry);
        log.debug("scenario: " + processingsResource.getProperty("scenario"));
        // A processing without a scenario sends an empty string, and the encryption config step
        // below is skipped.
        data.put("scenario", processingsResource.getProperty("scenario") != null ? processingsResource.getProperty("scenario") : "");
        cgeRequestObj.setData(data);

        log.debug("looking for encryption config");
        // Only PAN-BODY and PAN-HEADER with a scenario look up encryption settings, keyed
        // appId_version_scenario. If no resource with a guid is found, config is left unset on the
        // request object.
        if ((reqProcessingType.equals(REQ_PROCESSING_TYPE_REENCRYPT_HEADER) || reqProcessingType.equals(REQ_PROCESSING_TYPE_REENCRYPT_BODY)) && processingsResource.getProperty("scenario") != null) {

            String encConfigKey = appKey + "_" + processingsResource.getProperty("scenario");
            log.debug("encConfigKey: " + encConfigKey);
            Properties encConfigResource = MediatorUtil.getRegistryProperties(mc, ENC_CONFIG_PREFIX + encConfigKey, registry);
            if (encConfigResource != null && encConfigResource.getProperty("guid") != null) {

                // Registry property names are renamed for the JSON, for example encAlgo to
                // encryptionAlgo and wrapEncAlgo to wrapEncryptionAlgo; absent properties are put
                // in as null.
                HashMap<String, Object> config = new HashMap<String, Object>();
                config.put("encryptionAlgo", encConfigResource.getProperty("encAlgo"));
                config.put("decKeyAlias", encConfigResource.getProperty("decKeyAlias"));
                config.put("encryptionMode", encConfigResource.getProperty("encMode"));
                config.put("iv", encConfigResource.getProperty("iv"));
                config.put("rsaWrap", encConfigResource.getProperty("rsaWrap"));
                config.put("encKeyAlias", encConfigResource.getProperty("encKeyAlias"));
                config.put("encryptionPadding", encConfigResource.getProperty("encPadding"));
                config.put("panFormat", encConfigResource.getProperty("panFormat"));
                config.put("ivFormat", encConfigResource.getProperty("ivFormat"));
                config.put("keyFormat", encConfigResource.getProperty("keyFormat"));
                config.put("providerName", encConfigResource.getProperty("providerName"));
                config.put("formatString", encConfigResource.getProperty("formatString"));
                config.put("wrapEncryptionAlgo", encConfigResource.getProperty("wrapEncAlgo"));

                cgeRequestObj.setConfig(config);
            } 
        } 


        // Default Gson settings, with no pretty printing or custom adapters.
        GsonBuilder builder = new GsonBuilder();
        Gson gson = builder.create();
        request = gson.toJson(cgeRequestObj);
        log.debug("cge request on mediator: " + request);

        //Empty message body
        java.util.Iterator children = mc.getEnvelope().getBody().getChildren();
        // Removes every OMNode child of the SOAP body through the iterator, so the collection is
        // not changed behind the loop. The JSON is only stored as a property; this method does not
        // write it into the body.
        while (children.hasNext()) {
            Object child = children.next();
            if (child instanceof OMNode) {
                children.remove();
            }
        }

        // CGE_REQUEST_JSON is the only output of the JSON build; this mediator does not read it
        // back.
        mc.setProperty("CGE_REQUEST_JSON", request);
    }

//-- *********************************************************************************************
//--   method:  prepare URL for calling CGExtension
//--  purpose:  put together URL with specific geoData-based postfix
//-- ********************************************************************************************* 
    private String prepareUrlForCGE(org.apache.synapse.MessageContext mc, Registry registry) {
        // Tries up to three keys in order. For geoData "EU_DE_PROD" it tries the system parameter
        // "EU_DE_PROD", then "EU_Default_PROD", then the default key. The middle step runs only
        // for exactly three parts whose middle part is not already "Default".
        String CGExtensionURL = null;
        String geoData = MediatorUtil.getProperty(mc, "X-VFI-GEODATA");
        log.debug("original geoData value is " + geoData);

        if (!geoData.equals("")) {
            CGExtensionURL = fetchUrlForCGE(mc, registry, SYSTEM_PARAM_PREFIX + geoData);
            if (CGExtensionURL == null) {
                String[] geoDataParts = geoData.split("_");
                if (geoDataParts.length == 3) {
                    if (!geoDataParts[1].equals("Default")) {
                        String cgeUrlKey = SYSTEM_PARAM_PREFIX + geoDataParts[0] + "_Default_" + geoDataParts[2];
                        log.debug("CGE URL parameter path " + cgeUrlKey);
                        CGExtensionURL = fetchUrlForCGE(mc, registry, cgeUrlKey);
                    }
                }
            }
        }

        // Reached when geoData is empty or no geo key had a value; this lookup throws instead of
        // returning null.
        if (CGExtensionURL == null) {
            log.debug("CGE URL parameter path " + DEFAULT_CGE_URL_KEY);
            CGExtensionURL = fetchUrlForCGE(mc, registry, DEFAULT_CGE_URL_KEY);
        }

        log.debug("CGExtensionURL value is " + CGExtensionURL);
        return CGExtensionURL;
    }

//-- *********************************************************************************************
//--   method:  fetchUrlForCGE
//--  purpose:  if resource exists, return the URL value
//-- ********************************************************************************************* 
    private String fetchUrlForCGE(org.apache.synapse.MessageContext mc, Registry registry, String cgeUrlKey) { 
        Properties CGExtensionURLProperties = MediatorUtil.getRegistryProperties(mc, cgeUrlKey, registry);
        // A missing value returns null for geo keys so the caller can fall back, but the default
        // key has no further fallback and throws.
        if (CGExtensionURLProperties.getProperty("value") == null) {
            if (cgeUrlKey.equals(DEFAULT_CGE_URL_KEY)) {
                log.error("value is not set in '" + cgeUrlKey + "'");
                throw new SynapseException("value is not set in '" + cgeUrlKey + "'");
            } else {
                return null;
            }
        }
        log.debug("CGE URL parameter path " + cgeUrlKey);
        String CGExtensionURL = CGExtensionURLProperties.getProperty("value");
        // Set only when a value is found, so CGExtensionURL holds the URL actually chosen by
        // prepareUrlForCGE.
        mc.setProperty("CGExtensionURL", CGExtensionURL);

        //Validate URL
        try {
            // java.net.URL only parses the string and does not connect. A value without a
            // protocol, such as "host/path", throws MalformedURLException and ends the mediation
            // with error properties set.
            new URL(CGExtensionURL);
        } catch (Exception e) {
            log.error(e.getMessage());
            mc.setProperty("X-CP-PROCESSING-ERROR", "SYSTEM ERROR - General error");
            mc.setProperty("ERROR_NAME", "Default CGExtension URL is not valid: '" + CGExtensionURL + "'");
            mc.setProperty("ERROR_EXCEPTION", e.getMessage());
            throw new SynapseException("Default CGExtension URL is not valid");
        }

        return CGExtensionURL;
    }

//-- *********************************************************************************************
//--   method:  enrichOriginalRequestCGE
//--  purpose:  replace placeholder with values from CGExtension in original body and headers
//-- ********************************************************************************************* 
    private void enrichOriginalRequestCGE(org.apache.synapse.MessageContext mc) {
        // Applies a CGExtension reply: it reads ORIGINAL_BODY, parses CGE_RESPONSE when RP_SUCCESS
        // allows, puts results into the current transport headers or replaces placeholders in the
        // body, and then always calls restoreRequestBody.
        log.debug("enrichOriginalRequestCGE");
        Map headers = null;
        org.apache.axis2.context.MessageContext axis2MC = null;
        String requestMessageType = "";
        String payload = "";
        String originalPayload = "";
        String reqProcessingType = (String)mc.getProperty("REQ_PROCESSING_TYPE");
        // Header mode is any type without "BODY": PANTOKEN-HEADER gives true and PAN-BODY gives
        // false.
        boolean reqProcessingHeader = reqProcessingType.indexOf("BODY") == -1;

        axis2MC = ((Axis2MessageContext) mc).getAxis2MessageContext();
        // Uses the header map currently installed on the message, so results are added to whatever
        // map the flow has restored at this point.
        headers = (TreeMap)axis2MC.getProperty(org.apache.axis2.context.MessageContext.TRANSPORT_HEADERS);
        // Falls back to "text/xml" when the flow stored no request message type.
        requestMessageType = (mc.getProperty("REQUEST_MESSAGE_TYPE") != null) ? mc.getProperty("REQUEST_MESSAGE_TYPE").toString() : "text/xml";

        // IS_EMPTY_BODY must be set. For an empty body, payload and originalPayload stay empty and
        // restoreRequestBody returns at once.
        if ( !mc.getProperty("IS_EMPTY_BODY").toString().equals("true") ) {
            payload = getProperty(mc, "ORIGINAL_BODY");  
            originalPayload = payload;
            payload = MediatorUtil.getPayloadData(requestMessageType, payload);
        }

        Gson gson = new Gson();
        HashMap<String, Object> cgeResponseData = null;
        // RP_SUCCESS must be set. Any value other than "false" (ignoring case) counts as success,
        // and the parsed status below can still turn it off.
        boolean isCGESuccess = !((String)mc.getProperty("RP_SUCCESS")).equalsIgnoreCase("false");

        if (isCGESuccess) {
            log.debug("cge was successful");

            //Parse the CGExtension response
            String cgeResponse = MediatorUtil.getPayloadData(requestMessageType, mc.getProperty("CGE_RESPONSE").toString());
            
            // The reply must carry a status of "success" (ignoring case), and results are expected
            // under data.results as a map produced by Gson.
            CGEResponse cgeResponseObj = gson.fromJson(cgeResponse, CGEResponse.class);
            isCGESuccess = cgeResponseObj.getStatus().equalsIgnoreCase("success");

            cgeResponseData = cgeResponseObj.getData();

            //Header-based responses
            if (isCGESuccess && reqProcessingHeader) {
                if (reqProcessingType.equals(REQ_PROCESSING_TYPE_PANTOKEN_HEADER)) {
                    //PANTOKEN-HEADER has one response: token-placeholder
                    String tokenData = (String)(((LinkedTreeMap)cgeResponseData.get("results")).get("TOKEN-PLACEHOLDER"));
                    headers.put("X-CP-TOKEN-DATA", tokenData != null ? tokenData : "");  
                    
                } else if (reqProcessingType.equals(REQ_PROCESSING_TYPE_REENCRYPT_HEADER)) {
                    // Each String result becomes a header named "X-CP-" plus its key with
                    // "-PLACEHOLDER" removed, so "PAN-PLACEHOLDER" becomes "X-CP-PAN". Results
                    // that are not strings are skipped.
                    Iterator it = (((LinkedTreeMap)cgeResponseData.get("results"))).entrySet().iterator();
                    while (it.hasNext()) {
                        Map.Entry pair = (Map.Entry)it.next();
                        if (pair.getValue().getClass().equals(String.class)) {
                            String headerName = "X-CP-" + (String)pair.getKey();
                            headerName = headerName.replace("-PLACEHOLDER", "");
                            headers.put(headerName, ((String)pair.getValue()) != null ? ((String)pair.getValue()) : "");
                        }
                    }

                }
                // Writes the modified map back so the transport uses the enriched headers.
                axis2MC.setProperty(org.apache.axis2.context.MessageContext.TRANSPORT_HEADERS, headers);
            } else if (isCGESuccess) {
                
        
                ///body-based responses
                HashMap<String, String> data = new HashMap<String, String>();
                // Body mode collects each String result, keyed by the placeholder text to search
                // for in the payload.
                Iterator it = (((LinkedTreeMap)cgeResponseData.get("results"))).entrySet().iterator();
                while (it.hasNext()) {
                    Map.Entry pair = (Map.Entry)it.next();
                    if (pair.getValue().getClass().equals(String.class)) {
                        data.put((String)pair.getKey(), ((String)pair.getValue()) != null ? ((String)pair.getValue()) : "");
                    }
                }
                payload = replacePlaceholdersInPayload(payload, data);
            }
        }

        // Runs even when CGExtension failed; the payload then has no replacements, and the body is
        // rebuilt only for binary originals.
        restoreRequestBody(mc, payload, originalPayload);
    }


//-- *********************************************************************************************
//--   method:  replacePlaceholdersInPayload
//--  purpose:  iterates through real data array and replaces it in body
//-- ********************************************************************************************* 
    private String replacePlaceholdersInPayload(String payload, HashMap<String, String> placeHolders) {
        // String.replaceAll treats each key as a regular expression and each value as a
        // replacement pattern, where "$" and "\" have special meaning. HashMap iteration order is
        // unspecified, so overlapping keys are replaced in no fixed order.
        for(Map.Entry<String, String> ph : placeHolders.entrySet()) {
            payload = payload.replaceAll(ph.getKey(), ph.getValue());
        }

        return payload;
    }

//-- *********************************************************************************************
//--   method:  getProperty
//--  purpose:  returns property value as String
//-- ********************************************************************************************* 
    private String getProperty(MessageContext mc, String name) {
        // Turns a missing property into "" and any other object into its toString value, which
        // lets callers compare with equals("") without null checks.
        return mc.getProperty(name) != null ? mc.getProperty(name).toString() : "";
    }
    
    /**
     * Entry point for every operation. It logs start and end, dispatches on RP_OPERATION, and
     * always returns true, so failures show up only as error properties or as a thrown
     * SynapseException.
     */
    public boolean mediate(org.apache.synapse.MessageContext mc) {
        String additionalData = "";

        // Level.toLevel returns DEBUG for names it does not recognize. Because the logger is
        // static, this level also applies to other messages handled at the same time.
        String logLevel = ((mc.getProperty("LOG_LEVEL") != null) ? (String) mc.getProperty("LOG_LEVEL") : "INFO");
        log.setLevel(Level.toLevel(logLevel));
        
        // RP_OPERATION must be present, because toString is called on it directly.
        String operation = mc.getProperty("RP_OPERATION").toString();
        String appID = getProperty(mc,"X-VFI-APP-ID");
        String version = getProperty(mc,"X-VFI-APP-VERSION");
        log.debug("---- Start RequestProcessingsMediator (" + operation + ") ----");
        // True when the logger level is DEBUG or finer. In that case the start and end events go
        // through GenericSplunkLogger, overwriting the three SPLUNK_MESSAGE* properties each time.
        if (Level.DEBUG.isGreaterOrEqual(log.getLevel())) {
            mc.setProperty("SPLUNK_MESSAGE_TYPE", "DEBUG");
            mc.setProperty("SPLUNK_MESSAGE", "RequestProcessingsMediator (" + operation + ") '" + appID + '_' + version + "' start");
            mc.setProperty("SPLUNK_MESSAGE_DETAILS", "Start RequestProcessingsMediator (" + operation + ")");
            GenericSplunkLogger.log(mc);
        }

        
        switch (operation) {
            case OPERATION_REQ_VALIDATE:

                String isRPValid = validateRequestProcessings(mc);
                if (isRPValid.equals(REQ_PROCESSING_VALID)) {
                    additionalData = " - Processings Validated: " + getProperty(mc, "X-CP-PROCESSING-METHOD");
                } else if (isRPValid.equals(REQ_PROCESSING_NONE)) {
                    additionalData = " - No Processings sent.";
                } else if (isRPValid.equals(REQ_PROCESSING_INVALID)) {
                    additionalData = " - Processings Error (details on seperate log message)";
                }


                break;
            case OPERATON_REQ_BACKUP_HEADERS:
                backupRequestHeaders(mc);
                break;
            case OPERATON_REQ_RESTORE_HEADERS:
                restoreRequestHeaders(mc);
                break;
            case OPERATION_REQ_CGE_CREATE:
                // The URL and JSON are prepared before the headers are replaced;
                // setRequestPropertyForCGE can throw, and in that case the headers are left
                // unchanged.
                setRequestPropertyForCGE(mc);
                setHeadersForCGE(mc);
                break;
            case OPERATION_REQ_RESTORE_PAYLOAD_AND_ENRICH_CGE:
                enrichOriginalRequestCGE(mc);
                break;
        }


        log.debug("---- End RequestProcessingsMediator (" + operation + ")----");
        if (Level.DEBUG.isGreaterOrEqual(log.getLevel())) {
            mc.setProperty("SPLUNK_MESSAGE_TYPE", "DEBUG");
            mc.setProperty("SPLUNK_MESSAGE", "RequestProcessingsMediator (" + operation + ") '" + appID + '_' + version +"' end");
            mc.setProperty("SPLUNK_MESSAGE_DETAILS", "End RequestProcessingsMediator (" + operation + ")" + additionalData);
            GenericSplunkLogger.log(mc);
        }

        // The flow always continues; later mediators must check properties such as
        // X-CP-REQUEST-PROCESSING-VALID to act on errors.
        return true;        
    }
    
}
