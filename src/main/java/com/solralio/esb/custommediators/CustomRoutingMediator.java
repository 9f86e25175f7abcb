/*
 * Dispatches on the RM_OPERATION message property to one of two steps: copying the transport
 * headers into REQUEST_HEADERS, or computing the outbound endpoint URL, timeout and maximum
 * response size. The routing step combines properties that BasicValuesMediator placed on the
 * message with two registry system parameters. It switches to the sandbox host when
 * SPLUNK_ENVIRONMENT matches an entry in the comma-separated routing.environment.sandbox setting
 * from custom.properties. When the logger is at DEBUG or finer, it sends Splunk debug events at
 * the start and the end. Every exception is rewrapped as a SynapseException.
 */
package com.solralio.esb.custommediators;

import com.solralio.esb.custommediators.splunklogger.GenericSplunkLogger;

import java.io.IOException;
import java.io.InputStream;
import java.text.MessageFormat;
import java.util.Properties;
import java.util.TreeMap;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.apache.synapse.MessageContext;
import org.apache.synapse.SynapseException;
import org.apache.synapse.core.axis2.Axis2MessageContext;
import org.apache.synapse.mediators.AbstractMediator;
import org.apache.synapse.registry.Registry;

public class CustomRoutingMediator extends AbstractMediator {
	
	/**
	 * Accepted values of RM_OPERATION. Any other value makes mediate do nothing.
	 */
	private static final String RM_OPERATION_SET_REQUEST_HEADERS = "SET_LOG_REQUEST_HEADERS";
	private static final String RM_OPERATION_SET_ROUTING_PROPERTIES = "SET_ROUTING_PROPERTIES";
	private static final String DEF_TIMEOUT_KEY = "gov:/solralio/systemparameters/DefaultAppTimeout";
	private static final String MAX_RESPONSE_SIZE = "gov:/solralio/systemparameters/MaximumResponseSize";
	private static final Logger log = Logger.getLogger(CustomRoutingMediator.class);
	private static String URL_TEMPLATE = "{0}://{1}/{2}";
    private static Properties properties = new Properties();
    static {
        // Loaded once at class initialisation into a static shared by all instances.
        try (InputStream in = CustomThrottlingMediator.class.getResourceAsStream("/custom.properties")) {
        	properties.load(in);
        } catch (IOException e) {
            log.error("Unexpected Error has occurred while reading the properties file.");
        }
    }
    
    /**
     * Needs an Axis2 context whose transport headers are a TreeMap. Otherwise the
     * ClassCastException is rewrapped by mediate.
     */
    private void setRequestHeadersForLogging(MessageContext mc){
		org.apache.axis2.context.MessageContext axis2MC = ((Axis2MessageContext) mc).getAxis2MessageContext();
		mc.setProperty("REQUEST_HEADERS", ((TreeMap) axis2MC.getProperty(org.apache.axis2.context.MessageContext.TRANSPORT_HEADERS)).toString());
	}
    
    
	private void setRoutingProperties(MessageContext mc){
			
			String endpointURL = null;
			String environment = MediatorUtil.getProperty(mc, "SPLUNK_ENVIRONMENT");
			// Defaults to INFO when LOG_LEVEL is absent. setLevel acts on the static logger, so
			// the level applies to every instance until the next call sets it again.
			String logLevel = mc.getProperty("LOG_LEVEL") != null ? (String) mc.getProperty("LOG_LEVEL") : "INFO";
	        log.setLevel(Level.toLevel(logLevel));

	        log.debug("Start - Get properties from MessageContext");

	        Registry registry = mc.getConfiguration().getRegistry();
	        if (null == registry) {
	            log.error("Registry reference is null");
	            throw new SynapseException("Registry reference is null");
	        }

	        String appID = MediatorUtil.getProperty(mc, "X-VFI-APP-ID");
	        String version = MediatorUtil.getProperty(mc, "X-VFI-APP-VERSION");
	        String host = MediatorUtil.getProperty(mc, "HOST");
	        String resourcePath = MediatorUtil.getProperty(mc, "RESOURCE_PATH");
	        String connGuid = MediatorUtil.getProperty(mc, "X-VFI-CON-GUID");

	        // True when the logger level is DEBUG, TRACE or ALL.
	        if (Level.DEBUG.isGreaterOrEqual(log.getLevel())) {
	            // These SPLUNK_MESSAGE_* properties overwrite any earlier values on the message
	            // before it is passed to the Splunk logger.
	            mc.setProperty("SPLUNK_MESSAGE_TYPE", "DEBUG");
	            mc.setProperty("SPLUNK_MESSAGE", "RoutingMediator start");
	            mc.setProperty("SPLUNK_MESSAGE_DETAILS", "RoutingMediator '" +
	                    appID + '_' + version + "' start");

	            GenericSplunkLogger.log(mc);
	        }

	        log.debug("Get system parameters from Registry");
	        String systemParameter = "";
	        long globalDefaultTimeout, maxResponseSize;
	        // Any lookup or Long.parseLong failure for either parameter becomes a
	        // SynapseException.
	        try {
	            // System variables
	            systemParameter = DEF_TIMEOUT_KEY;
	            Properties globalDefaultTimeoutProperties = MediatorUtil.getRegistryProperties(mc, systemParameter, registry);
	            globalDefaultTimeout = Long.parseLong(globalDefaultTimeoutProperties.getProperty("value"));

	            systemParameter = MAX_RESPONSE_SIZE;
	            Properties maxResponseSizeProperties = MediatorUtil.getRegistryProperties(mc, systemParameter, registry);
	            maxResponseSize = Long.parseLong(maxResponseSizeProperties.getProperty("value"));
	        } catch (Exception e) {
	            log.error(String.format("System Parameter '" + "gov:/solralio/systemparameters/%s' is missing or corrupt", systemParameter));
	            throw new SynapseException(String.format("gov:/solralio/systemparameters/%s is missing or corrupt", systemParameter));
	        }

	        log.debug("Verifying protocol and is sandbox host by application & connectionConfig");
	        String appKey = appID + '_' + version;
	        String conKey = MediatorUtil.getProperty(mc, "X-VFI-CON-GUID") + "_" + host;
	        String protocol = MediatorUtil.getProperty(mc, "X-VFI-CON-PROTOCOL");

	        // BasicValuesMediator stores "" for a missing protocol, so both empty and null mean
	        // the connection config lacks it.
	        if (protocol == null || protocol.trim().length() == 0) {
	            log.error("protocol is null or empty in gov:/solralio/connectionconfigs/" + conKey);
	            throw new SynapseException("protocol is null or empty in gov:/solralio/connectionconfigs/" + conKey);
	        }
	        // Lowercased for the URL, so "HTTPS" becomes "https".
	        String lcProtocol = protocol.toLowerCase();

	        boolean isSandboxEnv = false;
	        String sandboxEnvStr = properties.getProperty("routing.environment.sandbox");        
        
	        // Both sides are trimmed before comparing; for example, the setting "dev, qa" with
	        // environment "qa" matches.
	        String[] sandboxEnvs = sandboxEnvStr.split("," );
	        for (String env : sandboxEnvs) {
	        	if (environment != null && environment.trim().equals(env.trim())) {
	        		isSandboxEnv = true;
	        		break;
	        	}
	        }
        
	        if (isSandboxEnv) {
	            // For sandbox host's
	            String sandboxHost = MediatorUtil.getProperty(mc, "X-VFI-CON-SBOXHOST");
	            if (sandboxHost != null && sandboxHost.trim().length() != 0) {
	                if (!(sandboxHost.equalsIgnoreCase(host))) {
	                    endpointURL = MessageFormat.format(URL_TEMPLATE, lcProtocol, sandboxHost, resourcePath);
	                } else {
	                    endpointURL = MessageFormat.format(URL_TEMPLATE, lcProtocol, host, resourcePath);
	                }
	            } else {
	                endpointURL = MessageFormat.format(URL_TEMPLATE, lcProtocol, host, resourcePath);
	            }
	        } else {
	            endpointURL = MessageFormat.format(URL_TEMPLATE, lcProtocol, host, resourcePath);
	        }

	        // Configure Timeout
	        String timeoutStr = MediatorUtil.getProperty(mc, "X-VFI-CON-TIMEOUT");
	        // An empty value is treated as 0, meaning unset.
	        long timeout = timeoutStr.equals("") ? 0 : Long.parseLong(timeoutStr);
	        // The connection timeout is capped at the global default. With a default of 30000, a
	        // config of 60000 becomes 30000, 5000 stays 5000, and "" becomes 30000.
	        if (timeout > globalDefaultTimeout || timeout == 0)
	            timeout = globalDefaultTimeout;

	        log.debug("Setting response properties for MC [url=" + endpointURL + ",timeout=" + timeout +
	                ",max=" + maxResponseSize + ",connGuid=" + connGuid + "]");
	        mc.setProperty("END_POINT_URL", endpointURL);
	        // The timeout is stored as a Long object, while the maximum size is stored as a
	        // String.
	        mc.setProperty("END_POINT_TIMEOUT", timeout);
	        mc.setProperty("MAX_RESPONSE_SIZE", Long.toString(maxResponseSize));

	        if (Level.DEBUG.isGreaterOrEqual(log.getLevel())) {
	            mc.setProperty("SPLUNK_MESSAGE_TYPE", "DEBUG");
	            mc.setProperty("SPLUNK_MESSAGE", "RoutingMediator end");
	            mc.setProperty("SPLUNK_MESSAGE_DETAILS", "RoutingMediator '" +
	                    appID + '_' + version + "' with endpoint '" + endpointURL + "' . end");

	            GenericSplunkLogger.log(mc);
	        }
		 }
	
	
	/**
	 * RM_OPERATION is read outside the try block, so it must already be set on the message.
	 */
	public boolean mediate(MessageContext mc) {
		
		//routing management operation (which one to execute)
		String operation = mc.getProperty("RM_OPERATION").toString();
		
		try{
			switch(operation){
		
			case RM_OPERATION_SET_REQUEST_HEADERS:
				setRequestHeadersForLogging(mc);
				break;
			case RM_OPERATION_SET_ROUTING_PROPERTIES:
				setRoutingProperties(mc);
				break;
			default:
				break;
			}
		}catch(Exception ex)
		{
			// The exception is logged only at debug level, then rethrown with the original as its
			// cause.
			log.debug(ex.toString());
			throw new SynapseException(ex.getMessage(), ex);
		}

		return true;
	}

}
