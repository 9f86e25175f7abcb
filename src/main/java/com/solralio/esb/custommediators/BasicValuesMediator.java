/*
 * Reads five logging system parameters from the registry and copies them onto the message, strips
 * the service prefix from RESOURCE_PATH, then looks up an application record and its connection
 * config and copies the connection fields onto the message. Finally it records a request line and
 * the transport headers for logging. The application lookup is keyed by app id and version, and
 * the connection lookup by the application's guid and the HOST. CustomRoutingMediator's routing
 * step reads SPLUNK_ENVIRONMENT, LOG_LEVEL, RESOURCE_PATH and the X-VFI-CON-* properties set here,
 * and it throws when the protocol is absent, so this mediator has to run earlier on the same
 * message.
 */
package com.solralio.esb.custommediators;

import com.solralio.esb.custommediators.logger.LevelBridge;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;
import java.util.TreeMap;

import org.apache.log4j.Logger;
import org.apache.synapse.MessageContext;
import org.apache.synapse.SynapseException;
import org.apache.synapse.core.axis2.Axis2MessageContext;
import org.apache.synapse.mediators.AbstractMediator;
import org.apache.synapse.registry.Registry;

public class BasicValuesMediator extends AbstractMediator {

	/**
	 * Registry path prefixes; each lookup appends a key name to one of these to form the full
	 * resource path.
	 */
	private static final String APP_PREFIX = "gov:/solralio/applications/";
	private static final String CON_CONFIG_PREFIX = "gov:/solralio/connectionconfigs/";
	private static final String SYSPARAMS_PATH = "gov:/solralio/systemparameters/";
	private static final String ENVIRONMENT_KEY_NAME = "Environment";
    private static final String LOGLEVEL_KEY_NAME = "LogLevel";
    private static final String LOG_APP_REQ_PAYLOAD = "LogAppRequestPayload";
    private static final String LOG_APP_RES_PAYLOAD = "LogAppResponsePayload";
    private static final String LOG_APP_DEBUG_PAYLOADS = "LogAppDebugPayloads";

	private static final Logger log = Logger.getLogger(BasicValuesMediator.class);
	
	/**
	 * Static, so the value is loaded once at class initialisation and shared by every instance.
	 */
	private static String splunkDataCenter = null;
	private static Properties properties = new Properties();
	static {
		try (InputStream in = BasicValuesMediator.class
					.getResourceAsStream("/custom.properties")) {
			properties.load(in);
			// A JVM system property wins over the value in custom.properties.
			splunkDataCenter = System.getProperty("splunk.datacenter") != null ?
                    System.getProperty("splunk.datacenter") : properties.getProperty("splunk.log.data.center.value");
		} catch (IOException e) {
			log.error("Unexpected Error has occurred while reading the properties file.");
		}

	}
	
	/**
	 * Returns true on every path except a failed system-parameter read, which throws
	 * SynapseException so the sequence stops.
	 */
	public boolean mediate(MessageContext mc) {

		Registry registry = mc.getConfiguration().getRegistry();

		String logLevel;
        String logRequestPayload;
        String logResponsePayload;
        String logDebugPayloads;
        String environment;
        // Tracks the key currently being read, so the catch block can name the parameter that
        // failed.
        String systemParameter = "";
        String application = "";
        String connectionConfig = "";
        
        // Any failure here, whether a missing registry resource or a missing "value" entry, ends
        // up in the catch. For example, a missing LogLevel produces
        // "gov:/solralio/systemparameters/LogLevel is missing or corrupt".
        try {
        	
        	systemParameter = ENVIRONMENT_KEY_NAME;
        	Properties tempProperties = MediatorUtil.getRegistryProperties(mc, SYSPARAMS_PATH + systemParameter, registry);
        	environment = tempProperties.getProperty("value").toString();
        	
            systemParameter = LOGLEVEL_KEY_NAME;
            tempProperties = MediatorUtil.getRegistryProperties(mc, SYSPARAMS_PATH + systemParameter, registry);
            logLevel = tempProperties.getProperty("value").toString();
            
            systemParameter = LOG_APP_REQ_PAYLOAD;
            tempProperties = MediatorUtil.getRegistryProperties(mc, SYSPARAMS_PATH + systemParameter, registry);
            logRequestPayload = tempProperties.getProperty("value").toString();
            
            systemParameter = LOG_APP_RES_PAYLOAD;
            tempProperties = MediatorUtil.getRegistryProperties(mc, SYSPARAMS_PATH + systemParameter, registry);
            logResponsePayload = tempProperties.getProperty("value").toString();
             
            systemParameter = LOG_APP_DEBUG_PAYLOADS;
            tempProperties = MediatorUtil.getRegistryProperties(mc, SYSPARAMS_PATH + systemParameter, registry);
            logDebugPayloads = tempProperties.getProperty("value").toString();
            
        } catch (Exception e) {
            log.error(String.format("System Parameter '" + SYSPARAMS_PATH + "%s' is missing or corrupt", systemParameter));
            throw new SynapseException(String.format(SYSPARAMS_PATH + "%s is missing or corrupt", systemParameter));
        }
		
		String resourcePath = MediatorUtil.getProperty(mc, "RESOURCE_PATH");
		
		//override resourcePath
		try{
			log.debug("original resourcePath: " + resourcePath);
			// Example: "/services/solralio/orders/1" becomes "orders/1". The pattern is treated as
			// a regex, but it contains no special characters.
			resourcePath = resourcePath.replaceFirst("/services/solralio/", "");
			// The empty check guards charAt(0), and only a single leading slash is removed. Any
			// exception in this block is only logged, and RESOURCE_PATH stays as it was.
			if(!resourcePath.equals("") && resourcePath.charAt(0) == '/')
				resourcePath = resourcePath.substring(1);
			log.debug("enhanced resourcePath: " + resourcePath);
			mc.setProperty("RESOURCE_PATH", resourcePath);
		} catch (Exception e){
			log.error("can't set resource path");
		}
		
		mc.setProperty("SPLUNK_ENVIRONMENT", environment);
        // Integer.parseInt sits outside any try, so a non-numeric LogLevel value makes mediate
        // throw NumberFormatException.
        mc.setProperty("LOG_LEVEL", LevelBridge.toLevel(Integer.parseInt(logLevel)).toString());
        mc.setProperty("LOG_REQUEST_PAYLOAD", logRequestPayload);
        mc.setProperty("LOG_RESPONSE_PAYLOAD", logResponsePayload);
        mc.setProperty("LOG_DEBUG_PAYLOADS", logDebugPayloads);
        
		try{
			// Example: app id "abc" and version "2" give the key "abc_2".
			String appKey = (String) mc.getProperty("X-VFI-APP-ID") + "_" + (String) mc.getProperty("X-VFI-APP-VERSION");
			Properties tempProperties = MediatorUtil.getRegistryProperties(mc, APP_PREFIX + appKey, registry);
			// Returning early leaves the X-VFI-CON-* properties unset and also skips REQUEST_HTTP
			// and REQUEST_HEADERS below.
			if(tempProperties == null || tempProperties.getProperty("guid") == null){
    			log.info(APP_PREFIX + appKey + " is null");
    			return true;
    		}
			mc.setProperty("X-VFI-APP-GUID", tempProperties.getProperty("guid").toString());
				
			// The connection config key is the application guid plus "_" plus HOST, for example
			// "g1_host1".
			String conKey = tempProperties.getProperty("guid").toString() + "_" + MediatorUtil.getProperty(mc, "HOST");
			tempProperties = MediatorUtil.getRegistryProperties(mc, CON_CONFIG_PREFIX + conKey, registry);
			if(tempProperties == null || tempProperties.getProperty("guid") == null){
				log.info(CON_CONFIG_PREFIX + conKey + " is null");
				return true;
			}
    		// An absent field becomes an empty string rather than null, so downstream readers see
    		// "".
    		mc.setProperty("X-VFI-CON-SBOXHOST", tempProperties.get("sandboxHost") != null ? tempProperties.get("sandboxHost").toString() : "" );
    		mc.setProperty("X-VFI-CON-HOST", tempProperties.get("host") != null ? tempProperties.get("host").toString() : "");
    		mc.setProperty("X-VFI-CON-TIMEOUT", tempProperties.get("timeout") != null ? tempProperties.get("timeout").toString() : "");
    		mc.setProperty("X-VFI-CON-PROTOCOL", tempProperties.get("protocol") != null ? tempProperties.get("protocol").toString() : "");
			mc.setProperty("X-VFI-CON-GUID", tempProperties.get("guid") != null ? tempProperties.get("guid").toString() : "");
			
			log.debug("app: " + APP_PREFIX +appKey + ", conn: " + CON_CONFIG_PREFIX +MediatorUtil.getProperty(mc, "X-VFI-APP-GUID") + "_" + MediatorUtil.getProperty(mc, "HOST"));
		} catch (Exception e) {
			log.error(e.getMessage());
		}
		
		try{
			// The cast assumes an Axis2-backed context; a ClassCastException here is logged and
			// not rethrown.
			org.apache.axis2.context.MessageContext axis2MC = ((Axis2MessageContext) mc).getAxis2MessageContext();
			// Example: METHOD "GET", HOST "host1" and path "orders/1" give "GET host1/orders/1".
			mc.setProperty("REQUEST_HTTP", MediatorUtil.getProperty(mc, "METHOD") + " " + MediatorUtil.getProperty(mc, "HOST") + "/" + resourcePath);
			// The transport headers are cast to TreeMap, and toString renders them as
			// "{name=value, ...}".
			mc.setProperty("REQUEST_HEADERS", ((TreeMap) axis2MC.getProperty(org.apache.axis2.context.MessageContext.TRANSPORT_HEADERS)).toString());
		}catch(Exception e){
			log.error(e.getMessage());
		}
		
		return true;
	}

}
