/*
 * Records admin registry changes to Splunk. It acts on calls whose request-source header is
 * PortalServices and whose SOAP body starts with an addResource or delete element, and it can ask
 * ClearISCache to clear the IS cache. invoke reads headers through getHeaders, resets the static
 * logger level from the registry, reads the environment through getRegistryData, and fills the
 * per-call instance fields in the matching branch. It then builds a SplunkLogDTO from those
 * fields. The static initializer loads custom.properties, the data center and the cache-clear
 * settings once per class load. invoke is synchronized, so calls on one instance do not interleave
 * their writes to the shared instance fields.
 */
package com.solralio.esb.handlers;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.solralio.esb.custommediators.MediatorUtil;
import com.solralio.esb.custommediators.logger.LevelBridge;
import com.solralio.esb.custommediators.splunklogger.AdminAPISplunkLogger;
import com.solralio.esb.custommediators.splunklogger.SplunkLogDTO;
import com.solralio.esb.custommediators.splunklogger.SplunkLogMessageDataDTO;

import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Type;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Properties;

import javax.xml.bind.DatatypeConverter;
import javax.xml.namespace.QName;

import org.apache.axiom.om.OMElement;
import org.apache.axiom.soap.SOAPBody;
import org.apache.axiom.soap.SOAPEnvelope;
import org.apache.axis2.AxisFault;
import org.apache.axis2.context.MessageContext;
import org.apache.axis2.engine.Handler;
import org.apache.axis2.handlers.AbstractHandler;
import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.wso2.carbon.context.CarbonContext;
import org.wso2.carbon.context.RegistryType;
import org.wso2.carbon.registry.api.Registry;
import org.wso2.carbon.registry.api.RegistryException;
import org.wso2.carbon.registry.api.Resource;

public class AdminServicesApiHandler extends AbstractHandler implements Handler {
	
	/**
	 * Both the context and the registry are captured once at class load, from the thread that
	 * loads the class, and every instance and the static initializer reuse them.
	 */
	private static CarbonContext carbonContext = CarbonContext.getThreadLocalCarbonContext();
	private static Registry registry = carbonContext.getRegistry(RegistryType.SYSTEM_GOVERNANCE);

	private static final String APPLICATIONS = "solralio/applications";
	private static final String CONNECTION_CONFIGDS = "solralio/connectionconfigs";
	private static final String SYSTEM_PARAMETERS = "solralio/systemparameters";
	private static final String FILTERS = "solralio/filters";
	private static final String PROCESSINGS = "solralio/processings";
	private static final String OAUTH_CONFIGS = "solralio/oauthconfigs";
	private static final String ENC_CONFIGS = "solralio/encryptionconfigs";
	private static final String ENV_RESOURCE = "solralio/systemparameters/Environment";
	private static final String SOLRALIO_SYSTEM_PARAMETERS_LOG_LEVEL = "solralio/systemparameters/LogLevel";
    private static final String SOLRALIO_SYSTEM_PARAMETERS_CLEAR_CACHE_ENABLED = "solralio/systemparameters/ClearISCacheEnabled";
    private static final String SOLRALIO_SYSTEM_PARAMETERS_CLEAR_CACHE_URL = "solralio/systemparameters/ClearISCacheURL";
	private static final Logger log = Logger.getLogger(AdminServicesApiHandler.class);
	
	/**
	 * The fields from here to messageDetail carry per-call log data: invoke sets them, and both
	 * the final Splunk record and clearCache's failure record read them.
	 */
	private String system = "VFI-C";
	private String subSystem = null;
	private String version = "1.0.3";
	private String environment = null;
	private static String splunkDataCenter = null;
	private String host = null;
	private String correlationId = null;
	private String subject = "";
	private String message = null;
	private String messageType = null;
	private String messageDetail = null;
    /**
     * Only the static initializer sets these two fields, and any failure there leaves cache
     * clearing off.
     */
    private static boolean clearCacheEnabled = false;
    private static String clearCacheESBurl = null;
	
	/**
	 * Supplies the data center fallback and the two Splunk severity values used at the end of
	 * invoke.
	 */
	private static Properties properties = new Properties();
	
	static {
		try (InputStream in = AdminServicesApiHandler.class
				    .getResourceAsStream("/custom.properties")) {
			properties.load(in);
			// A JVM system property splunk.datacenter overrides the value from custom.properties.
			splunkDataCenter = System.getProperty("splunk.datacenter") != null ? System.getProperty("splunk.datacenter") : properties.getProperty("splunk.log.data.center.value");
			
            // The inner try keeps a registry failure from affecting the properties already loaded;
            // it only turns cache clearing off.
            try {
                //get CLEAR_CACHE_ENABLED from registry
                Resource clearCacheEnabledResource = registry.get(SOLRALIO_SYSTEM_PARAMETERS_CLEAR_CACHE_ENABLED);
                String clearCacheEnabledContent = new String((byte[]) clearCacheEnabledResource.getContent());
                // The registry resource holds a JSON object such as {"value":"true"}, and
                // parseBoolean gives false for a missing value or anything other than "true" in
                // any case.
                HashMap<String, String> clearCacheEnabledMap = new Gson().fromJson(clearCacheEnabledContent, new TypeToken<HashMap<String, String>>() {
                }.getType());
                clearCacheEnabled = Boolean.parseBoolean(clearCacheEnabledMap.get("value"));
                
                // The URL is read only when clearing is enabled, and it is pushed into
                // ClearISCache's static field for later calls.
                if (clearCacheEnabled) {
                    //get CLEAR_CACHE_URL from registry
                    Resource clearCacheESBurlResource = registry.get(SOLRALIO_SYSTEM_PARAMETERS_CLEAR_CACHE_URL);
                    String clearCacheESBurlContent = new String((byte[]) clearCacheESBurlResource.getContent());
                    HashMap<String, String> clearCacheESBurlMap = new Gson().fromJson(clearCacheESBurlContent, new TypeToken<HashMap<String, String>>() {
                    }.getType());
                    clearCacheESBurl = clearCacheESBurlMap.get("value");
                    
                    ClearISCache.setEnvironment(clearCacheESBurl);
                }
            } catch (Exception e){
                log.error("couldn't get SystemParameter of CLEAR_CACHE_ENABLED/URL from Registry");
                clearCacheEnabled = false;
            }
		} catch (IOException e) {
			log.error("Unexpected Error has occurred while reading the properties file.");
            clearCacheEnabled = false;
		}
		
	}

    /**
     * Does nothing when clearing is disabled. A failed request is not rethrown; it is turned into
     * an ERROR Splunk record built from the current instance fields, so it must run after invoke
     * has set subject and correlationId.
     */
    private void clearCache(){
        if (!clearCacheEnabled)
            return;

        log.debug("Request to clear IS cache - start");
        try {
            if (ClearISCache.clearCache())
                log.debug("Request to clear IS cache - sent successfully");

        } catch (Exception e) {
            log.error("Request to clear IS cache - send failed");

            SplunkLogDTO splunkLog = new SplunkLogDTO();
            SplunkLogMessageDataDTO md = new SplunkLogMessageDataDTO();

            splunkLog.setSystem(system);
            splunkLog.setSubSystem(subSystem);
            splunkLog.setVersion(version);
            splunkLog.setEnvironment(environment);
            splunkLog.setDataCenter(splunkDataCenter);
            splunkLog.setHost(host);
            splunkLog.setCorrelationId(correlationId);
            splunkLog.setSubject(subject); //getting from payload

            splunkLog.setMessage("Request to clear IS cache has failed");
            splunkLog.setMessageType("ERROR");

            md.setDetails(e.toString());
            md.setSponsor("");
            md.setConnectionConfig("");

            splunkLog.setMessageData(md);

            AdminAPISplunkLogger.log(splunkLog);
        }
    }
	
	/**
	 * The LogLevel resource holds JSON whose "value" is an integer that LevelBridge maps to a
	 * log4j level name. A missing resource, bad JSON or a non-numeric value all fall back to
	 * LevelBridge.toLevel(-1).
	 */
	private String getLogLevelFromRegistry() {
		try {
			Resource logLevelResource = registry.get(SOLRALIO_SYSTEM_PARAMETERS_LOG_LEVEL);
			String logLevelContent = new String((byte[]) logLevelResource.getContent());
			HashMap<String, String> logLevelMap = new Gson().fromJson(logLevelContent, new TypeToken<HashMap<String, String>>(){}.getType());
			String logLevelValue = logLevelMap.get("value");
			return LevelBridge.toLevel(Integer.parseInt(logLevelValue)).toString();
		} catch (Exception e) {
			log.error("couldn't get SOLRALIO_SYSTEM_PARAMETERS_LOG_LEVEL from Registry");
			return LevelBridge.toLevel(-1).toString();
		}
	}

	/**
	 * Every return yields CONTINUE, so the message always proceeds. Registry, host or payload-type
	 * failures escape as RuntimeException instead.
	 */
	@SuppressWarnings("unchecked")
	public synchronized InvocationResponse invoke(MessageContext messageContext) throws AxisFault {

		//only processing calls to admin services
		final Map<String, String> headers = this.getHeaders(messageContext);
		// getHeaders maps absent headers to "", so requestSrc is never null here, and an empty or
		// non-portal source skips all processing.
		String requestSrc = headers.get("x-vfi-request-source");
		correlationId = headers.get("x-vfi-correlation-id");
		if (requestSrc.length() == 0 || !requestSrc.equalsIgnoreCase("PortalServices")) {
			return InvocationResponse.CONTINUE;
		}


		subSystem = this.getClass().getCanonicalName();
		// The logger is static, so this per-call reset changes the level for all instances.
		log.setLevel(Level.toLevel(getLogLevelFromRegistry()));
		log.debug("current log level is " + log.getLevel() + "(" + log.getLevel().toInt() + ")");
		log.debug("Invoked AdminServicesApiHandler");
		SOAPEnvelope soapEnvelope = messageContext.getEnvelope();
		SOAPBody soapBody = soapEnvelope.getBody();
		OMElement firstElement = soapBody.getFirstElement();
		String firstElementLocalName = soapBody.getFirstElementLocalName();
		// getRegistryData throws if the Environment resource or its value is missing, so the call
		// aborts before any branch runs.
		Map<String, String> registryData = this.getRegistryData();
		environment = registryData.get("Environment");

		if ("addResource".equals(firstElementLocalName)) {

			String textMessage = null;
			String path = null;
			String fileName = null;
			QName contentQN = new QName("content");
			QName resourceQN = new QName("path");
			// The first content child holds base64 text, which is decoded into the JSON payload
			// whose createdBy becomes the Splunk subject.
			Iterator iterator = firstElement.getChildrenWithName(contentQN);

			while (iterator.hasNext()) {
				OMElement omElement = (OMElement) iterator.next();
				if (omElement.getLocalName().equals("content")) {
					textMessage = new String(DatatypeConverter.parseBase64Binary(omElement.getText()));
					break;
				}
			}
			
			iterator = firstElement.getChildrenWithName(resourceQN);

			while (iterator.hasNext()) {
				OMElement omElement = (OMElement) iterator.next();
				if (omElement.getLocalName().equals("path")) {
					path = omElement.getText();
					break;
				}
			}


			if (path != null && path.length() != 0) {
				subject = getCreatedByFromTheRequest(textMessage);
				log.debug("Processing addResource for "+ path);
				//get path relative path to registry
				int startingIndex = path.indexOf("governance") + "governance".length();
				String relativePath = path.substring(startingIndex);
				boolean isExist = false;
				try {
					isExist = registry.resourceExists(relativePath);
				} catch (RegistryException ex) {
					String msg = "An error has occurred while querying resource "+ path +" in registry. Error message: " + ex.getMessage();
					log.error(msg);
					throw new RuntimeException(msg);
				}
				// An existing resource is re-stored with an empty Properties, dropping its
				// properties. This put happens before getResourceType runs, so an unknown path
				// still changes the registry before the exception.
				if (isExist) {
					try {
						Resource r = registry.get(relativePath);
						r.setProperties(new Properties());
						registry.put(relativePath, r);
					} catch (RegistryException e) {
						String msg = "An error has occurred while updating resource "+ path +" in registry. Error message: " + e.getMessage();
						log.error(msg);
						throw new RuntimeException(msg);
					}
					// getResourceType throws a RuntimeException for a path under none of the known
					// collections, which aborts the call.
					message = "Updating resource of type: " + getResourceType(path);
					messageType = "DEBUG";
					messageDetail = "Updating resource of type: " + getResourceType(path) + " in " + path + " collection";
				} else {
					message = "Creating resource of type: " + getResourceType(path);
					messageType = "DEBUG";
					messageDetail = "Creating resource of type: " + getResourceType(path)	+ " in " + path + " collection";
				}
                // Runs for both create and update, and never when the path is empty.
                clearCache();
			} else {
				// With no path there is no registry access, and the call produces only an ERROR
				// record.
				subject = "";
				message = "Resource can't be created";
				messageType = "ERROR";
				messageDetail = "Resource can not be created since parent path in empty";
			}

		} else if ("delete".equals(firstElementLocalName)) {

			QName qName = new QName("pathToDelete");
			// The loop has no break, so with several pathToDelete children the last one wins,
			// unlike addResource, which takes the first.
			Iterator iterator = firstElement.getChildrenWithName(qName);
			String pathToDelete = null;
			while (iterator.hasNext()) {
				OMElement omElement = (OMElement) iterator.next();
				pathToDelete = omElement.getText();
			}
			log.debug("Processing delete resource "+ pathToDelete);
			try {
				if ((pathToDelete != null) && (pathToDelete.length() != 0)) {
					int startingIndex = pathToDelete.indexOf("governance") + "governance".length();
					String relativePath = pathToDelete.substring(startingIndex);
					boolean isExist = registry.resourceExists(relativePath);
					if (isExist) {
						Resource resource = registry.get(relativePath);
						// The subject comes from the createdBy in the stored resource's content,
						// not from the request.
						String resourceContent = new String((byte[]) resource.getContent());
						message = "Deleting resource of type: " + getResourceType(pathToDelete);
						subject = getCreatedByFromTheRequest(resourceContent);
						messageType = "DEBUG";
						messageDetail = "Deleting resource of type: " + getResourceType(pathToDelete) + " resource path : " + pathToDelete;
                        clearCache();
					} else {
						message = "Resource does not exist";
						// The error branches of delete set the subject to a single space, while
						// the addResource error branch uses "".
						subject = " ";
						messageType = "ERROR";
						messageDetail = "Resource can not be deleted since it does not exist";
					}
				} else {
					message = "Resource path is empty";
					subject = " ";
					messageType = "ERROR";
					messageDetail = "Resource can not be deleted since resource path is empty";
				}
			} catch (RegistryException ex) {
				String msg = "An error has occurred while querying resource in the registry. Error message: " + ex.getMessage();
				log.error(msg);
				throw new RuntimeException(msg);
			}
		} else {
			// Operations other than addResource and delete are passed on without any Splunk
			// record.
			log.debug("Processing other admin services ["+ firstElementLocalName +"]- skipped");
			return InvocationResponse.CONTINUE;
		}

		try {
			// The host name is resolved on every logged call, and a failure aborts the call.
			host = InetAddress.getLocalHost().getHostName();
        } catch (UnknownHostException e) {
			log.error("Can not retrieve host IP address");
			throw new RuntimeException("Can not retrieve host IP ");
		}

		SplunkLogDTO splunkLog = new SplunkLogDTO();
		SplunkLogMessageDataDTO md = new SplunkLogMessageDataDTO();

		splunkLog.setSystem(system);
		splunkLog.setSubSystem(subSystem);
		splunkLog.setVersion(version);
		splunkLog.setEnvironment(environment);
		splunkLog.setDataCenter(splunkDataCenter);
		splunkLog.setHost(host);
		splunkLog.setCorrelationId(correlationId);
		splunkLog.setSubject(subject); // getting from payload

		splunkLog.setMessage(message);
		splunkLog.setMessageType(messageType);
		
		md.setDetails(messageDetail);
		md.setSponsor("");
		md.setConnectionConfig("");

		log.debug(String.format("Finished with %s- %s",messageType, messageDetail));
		// log4j's isGreaterOrEqual compares DEBUG with the current level, so DEBUG records are
		// sent only when the logger is at DEBUG or a finer level. ERROR records are always sent
		// and also carry the message as their name.
		if (messageType.equals("DEBUG")) {
			if (Level.DEBUG.isGreaterOrEqual(log.getLevel())) {
				splunkLog.setSeverity(properties.getProperty("splunk.log.severity.debug.value"));
				splunkLog.setMessageData(md);
				AdminAPISplunkLogger.log(splunkLog);
			}
		} else {
			splunkLog.setSeverity(properties.getProperty("splunk.log.severity.value"));
			md.setCode("");
			md.setName(message);

			splunkLog.setMessageData(md);

			AdminAPISplunkLogger.log(splunkLog);
		}
		return InvocationResponse.CONTINUE;
	}

	
	@SuppressWarnings("unchecked")
	private  Map<String, String> getHeaders(MessageContext messageContext) {
		// Only the correlation id and request source are copied, as strings, and each missing
		// header becomes "" so callers never receive null.
		Map headers = (Map) messageContext.getProperty("TRANSPORT_HEADERS");
		Map<String, String> headersForLogging = new HashMap<String, String>();
		if ((headers != null) && (headers.containsKey("x-vfi-correlation-id")))
			headersForLogging.put("x-vfi-correlation-id", headers.get("x-vfi-correlation-id").toString());
		else
			headersForLogging.put("x-vfi-correlation-id", "");
		if ((headers != null) && (headers.containsKey("x-vfi-request-source")))
			headersForLogging.put("x-vfi-request-source", headers.get("x-vfi-request-source").toString());
		else
			headersForLogging.put("x-vfi-request-source", "");
		return headersForLogging;
	}


	/**
	 * Fetches a fresh system governance registry from the captured context instead of using the
	 * static one. Any failure, including a missing "value" key, goes through handleException and
	 * ends the call.
	 */
	private  Map<String, String> getRegistryData() {
		Registry registy = carbonContext.getRegistry(RegistryType.SYSTEM_GOVERNANCE);
		Map<String, String> registryData = new HashMap<String, String>();

		try {
			Resource env = registy.get(ENV_RESOURCE);
			Object content = env.getContent();
			String envDataStr = new String((byte[]) content);
			Map<String, String> envData = MediatorUtil.parseJson(envDataStr);
			if (!envData.containsKey("value")) {
				throw new Exception("Value is not in solralio/systemparameters/Environment");
			}
			registryData.put("Environment", envData.get("value"));
		} catch (Exception e) {
			handleException("An error has occurred while reading the registry", e);
		}

		return registryData;
	}

	/**
	 * Returns "" when the payload JSON has no createdBy key.
	 */
	private String getCreatedByFromTheRequest(String request) {
		Map<String, String> requestData = MediatorUtil.parseJson(request);
		if (!requestData.containsKey("createdBy")) {
			// the payload itself is not logged, it may hold credentials or keys
			log.warn("Payload does not contain createdBy. Therefore, createdBy will not be in the splunk log");
			return "";
		}
		return requestData.get("createdBy");
	}

	/**
	 * The first contained prefix wins, so the check order matters. For example,
	 * "/_system/governance/solralio/filters/f1" gives "Filters", and a null or unmatched path
	 * throws.
	 */
	private String getResourceType(String parentPath) {
		if (parentPath != null) {
			if (parentPath.contains(APPLICATIONS))
				return "Applications";
			if (parentPath.contains(CONNECTION_CONFIGDS))
				return "ConnectionConfigurations";
			if (parentPath.contains(SYSTEM_PARAMETERS))
				return "System Parameters";
			if (parentPath.contains(FILTERS))
				return "Filters";
			if (parentPath.contains(PROCESSINGS))
				return "Processings";
			if (parentPath.contains(OAUTH_CONFIGS))
				return "OAuth Configurations";
			if (parentPath.contains(ENC_CONFIGS))
				return "Encryption Configurations";
		}
		log.error("Unknown parentPath in the payload:"+parentPath);
		throw new RuntimeException("Unknown parentPath in the payload:"+parentPath);
	}

	/**
	 * Logs with the cause, then rethrows it unchecked so the Axis2 call fails.
	 */
	private void handleException(String msg, Exception e) {
		log.error(msg, e);
		throw new RuntimeException(msg, e);
	}
}
