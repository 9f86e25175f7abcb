/*
 * Decides for each Synapse message whether the calling app may use the current operation, by
 * building an XACML 3.0 request and evaluating it with an in-process Balana PDP. Decisions are
 * kept in a Guava LoadingCache keyed by app id, app version, host, serial number, sponsor id and
 * HTTP method. Both cache misses and timed refreshes go through loadDecisionCacheItem, which turns
 * any failure into an error item instead of throwing. mediate reads that item, evicts error items
 * so a later message retries, writes the success flag and result into message context properties,
 * and returns true on both paths. Settings come from custom.properties, read once per class load,
 * and some of them can be overridden by system properties.
 */
package com.solralio.esb.custommediators;

import com.google.common.base.Objects;
import com.google.common.cache.CacheBuilder;
import com.google.common.cache.CacheLoader;
import com.google.common.cache.LoadingCache;
import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;
import com.solralio.esb.custommediators.splunklogger.GenericSplunkLogger;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Properties;
import java.util.concurrent.TimeUnit;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.apache.synapse.MessageContext;
import org.apache.synapse.mediators.AbstractMediator;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.wso2.balana.Balana;
import org.wso2.balana.PDP;
import org.wso2.balana.ctx.AbstractResult;
import org.wso2.balana.ctx.ResponseCtx;
import org.wso2.carbon.identity.entitlement.mediator.callback.EntitlementCallbackHandler;
import org.wso2.carbon.identity.entitlement.proxy.Attribute;

/**
 * The InternalEntitlementMediator is an implementation of the Synapse AbstractMediator class.
 * The responsibility of this class is to perform the run-time entitlement when invoked
 * from an API configuration.
 */
public class InternalEntitlementMediator extends AbstractMediator {

	/**
	 * Put in front of both the error name and the exception text in logErrorToSplunk.
	 */
	private static final String INTERNAL_ENTITLEMENT_ERROR_LOG_PREFIX = "INTERNAL-ENTITLEMENT- ";
    /**
     * Static and shared by every instance, so the level that mediate sets from one message stays
     * in effect for all later log calls until the next message sets it again.
     */
    private static final Logger log = Logger.getLogger(InternalEntitlementMediator.class);
    
    /**
     * Built in the constructor; each value is either a decision or an error item, never null.
     */
    private LoadingCache<DecisionCacheKey, DecisionCacheItem> entitlementDecisionCache = null;
    /**
     * Stays null if Balana initialisation fails; pdp.evaluate then throws inside
     * loadDecisionCacheItem and every lookup becomes an error item.
     */
    private Balana balana = null;
	private PDP pdp = null;
	/**
	 * Supplies the five request attributes per message, plus the service and operation names that
	 * are resolved once.
	 */
	private EntitlementCallbackHandler entitlementCallbackHandler = null;
	/**
	 * Resolved once in the constructor and joined as service/operation into the resource-id of
	 * every request, whatever the message.
	 */
	private String xacmlOperationName = null;
	private String xacmlServiceName = null;
	/**
	 * Refresh interval for cached decisions, in minutes.
	 */
	private Long delay = null;
	
	/**
	 * The splunk.datacenter system property takes precedence over splunk.log.data.center.value
	 * from the file.
	 */
	private static String splunkDataCenter = null;
    private static Properties properties = new Properties();
    
   static {
    	// The system property is checked first, and the file value is used only when it is absent.
    	try (InputStream in = InternalEntitlementMediator.class.getResourceAsStream("/custom.properties")) {
            // Read the custom.properties file once
    		properties.load(in);
    		// Determine the value of the splunk data center and assign to member variable
    		splunkDataCenter = (System.getProperty("splunk.datacenter") != null) ? System.getProperty("splunk.datacenter") : properties.getProperty("splunk.log.data.center.value");
    	} catch(IOException e) {
    		// On failure the properties stay empty and splunkDataCenter stays null.
    		log.error("Unexpected Error has occurred while reading the properties file.");
    	}  	
	}
	
    /**
     * Cache setup comes first and is not inside a try, so a missing or non-numeric refresh
     * duration or maximum size makes the constructor throw. The Balana and callback handler steps
     * each catch their own exceptions, so a failure there leaves only that field null.
     */
    public InternalEntitlementMediator() {

    	//Determine entitlement.cache.refresh.duration.value
    	delay = Long.parseLong(properties.getProperty("entitlement.cache.refresh.duration.value"));
    	
    	//Get entitlement.cache.refresh.duration.value from system variable
    	String strDelay = System.getProperty("entitlement.cache.refresh.duration.value");
    	// A system property overrides the file value, e.g. "5" gives a 5 minute refresh.
    	if(strDelay != null) {
    		try {
    			delay = Long.parseLong(strDelay);
    		} catch(NumberFormatException e) {
    			// delay still holds the value parsed from custom.properties, so that value is
    			// kept.
    			log.error("Illegal value for parameter entitlement.cache.refresh.duration.value - Setting default value");
    		}
    	}
    	
    	//Cache initialization
    	entitlementDecisionCache = CacheBuilder.newBuilder()
    			.maximumSize(Long.parseLong(properties.getProperty("entitlement.cache.maximum.size")))
				.refreshAfterWrite(delay, TimeUnit.MINUTES)
				.build(
						new CacheLoader<DecisionCacheKey, DecisionCacheItem>() {
							
							// Called on a miss with no previous item.
							@Override
							public DecisionCacheItem load(DecisionCacheKey key) throws Exception {
								return loadDecisionCacheItem(key, null);
							}
							
							// Runs the load on the calling thread and returns an already completed
							// future, so the get that triggers a refresh waits for the PDP. The
							// previous item is passed on but loadDecisionCacheItem does not read
							// it, and an error result replaces the cached decision.
							@Override
							public ListenableFuture<DecisionCacheItem> reload(DecisionCacheKey key, DecisionCacheItem prevDecisionCacheItem) throws Exception {
								return Futures.immediateFuture(loadDecisionCacheItem(key, prevDecisionCacheItem));
							}
							
						});
    	
    	//Balana initialization
    	try {
	    	//Initialize the PDP configurations
	    	String pdpConfigPath = properties.getProperty("entitlement.pdp.config.path");
			// Set before Balana.getInstance so the instance created there can find the PDP config
			// file.
			System.setProperty("org.wso2.balana.PDPConfigFile", pdpConfigPath);
			
			//Give the directory where the policy will get saved
			String policyLocation = properties.getProperty("entitlement.policy.dir");
			// Directory the policies are loaded from.
			System.setProperty("org.wso2.balana.PolicyDirectory", policyLocation);
			
			balana = Balana.getInstance();
			// One PDP is built from Balana's config and shared by all cache loads.
			pdp = new PDP(balana.getPdpConfig());
  		} catch(Exception e) {
  			// pdp stays null, and from then on every decision load fails.
  			log.error("Unexpected Error has occurred while initializing balana policy and configuration in InternalEntitlementMediator mediator", e);
  		}
    	
    	//EntitlementCallbackHandler initialization
    	try {
    		//Initialize the callback handler class for the entitlement service
    		String className = properties.getProperty("entitlement.callback.handler");
			// Loaded through the thread context class loader; the class named in
			// entitlement.callback.handler needs a public no-arg constructor for newInstance.
			Class clazz = Thread.currentThread().getContextClassLoader().loadClass(className);
  			entitlementCallbackHandler = (EntitlementCallbackHandler) clazz.newInstance();
  			// Called with null, so the names cannot depend on any message and are fixed for the
  			// life of this mediator.
  			xacmlOperationName = entitlementCallbackHandler.findOperationName(null);
  			xacmlServiceName = entitlementCallbackHandler.findServiceName(null);
    	} catch(Exception e) {
    		log.error("Unexpected Error has occurred while entitlement callback handler in InternalEntitlementMediator mediator");
    	}
    }

	/**
	 * Flow: build the key, fetch or load the decision through the cache, then set
	 * INTERNAL-ENTITLEMENT-SUCCESS-FLAG and, when the lookup worked, INTERNAL-ENTITLEMENT-RESULT.
	 */
	public boolean mediate(MessageContext mc) {
		
		// Defaults to INFO. Log4j's toLevel maps an unrecognised name to DEBUG.
		String logLevel = (mc.getProperty("LOG_LEVEL") != null) ? (String) mc.getProperty("LOG_LEVEL") : "INFO";
		log.setLevel(Level.toLevel(logLevel));
		HashMap<String,String> splunkProps = prepareSplunkBasicProperties(mc);
		
		//Build cache key
		log.debug("buildDecisionCacheKey - start");
		// Built before any cache access; the handler reads the key attributes from the message.
		DecisionCacheKey decisionCacheKey = buildDecisionCacheKey(mc);
		log.debug("buildDecisionCacheKey - end");
		
		// Log Debug entry to splunk
		splunkProps.put("message", "InternalEntitlementMediator start");
        splunkProps.put("details", "InternalEntitlementMediator '" + decisionCacheKey.toString() + "' start");
        logDebugToSplunk(mc, log.getLevel(), splunkProps);
		
		//Get cache item
		log.debug("Get decision item from the cache - start");
		// Pre-filled error item, so if get throws, the failure branch below still runs and shows
		// which key failed.
		DecisionCacheItem decisionCacheItem = new DecisionCacheItem(String.format("Failed to get cache item for the key: '%s'", decisionCacheKey.toString()));
    	try {
    		decisionCacheItem = entitlementDecisionCache.get(decisionCacheKey);
    	} catch(Exception e) {}
    	
    	// Covers both an error item returned by the loader and the pre-filled item. Invalidating
    	// drops a cached failure so the next message with this key loads again instead of reusing
    	// the error until the next refresh.
    	if(!decisionCacheItem.isStatus()) {
    		entitlementDecisionCache.invalidate(decisionCacheKey);
    		// INTERNAL-ENTITLEMENT-RESULT is not set on this path, so later steps should check the
    		// success flag first.
    		mc.setProperty("INTERNAL-ENTITLEMENT-SUCCESS-FLAG", "false");
    		mc.setProperty("X-CP-PROCESSING-ERROR", "SYSTEM ERROR - General error");
    		log.error(String.format("Get decision item from the cache failed with the error: '%s'", decisionCacheItem.getErrorMessage()));
    		splunkProps.put("errorName", "Error while retrieving decision item from the cache");
    		splunkProps.put("errorException", decisionCacheItem.getErrorMessage());
    		logErrorToSplunk(mc, splunkProps);
    		// Returns true so the sequence continues and the properties set here decide what
    		// happens next.
    		return true;
    	}
    	log.debug("Get decision item from the cache - end");
    	
    	//set internal entitlement property variables and return true
    	mc.setProperty("INTERNAL-ENTITLEMENT-SUCCESS-FLAG", "true");
    	// "true" only for a Permit; Deny, NotApplicable and Indeterminate all give "false".
    	mc.setProperty("INTERNAL-ENTITLEMENT-RESULT", (decisionCacheItem.getDecision()) ? "true" : "false" );
    	
    	// Log Debug exit to splunk
    	splunkProps.put("message", "InternalEntitlementMediator end");
        splunkProps.put("details", "InternalEntitlementMediator '" + decisionCacheKey.toString() + "' end");
        logDebugToSplunk(mc, log.getLevel(), splunkProps);
		
		return true;
	}

	/**
	 * The handler must return at least five attributes in the order appId, appVersion, host,
	 * serialNumber, sponsorId; fewer throws ArrayIndexOutOfBoundsException.
	 */
	private DecisionCacheKey buildDecisionCacheKey(MessageContext mc) {
		Attribute[] attributes = entitlementCallbackHandler.findOtherAttributes(mc);
		//Get HTTP Method
		String httpMethod = (mc.getProperty("METHOD") != null) ? (String) mc.getProperty("METHOD") : "GET";
		// Null attribute values become empty strings in the key constructor.
		return new DecisionCacheKey(attributes[0].getValue(), attributes[1].getValue(), attributes[2].getValue(), attributes[3].getValue(), attributes[4].getValue(), httpMethod);
	}

	/**
	 * Never throws. Any exception, including one from a null pdp or an unparsable response,
	 * becomes an error item holding the exception message, which may be null.
	 */
	private DecisionCacheItem loadDecisionCacheItem(DecisionCacheKey key, DecisionCacheItem prevDecisionCacheItem) {
		try {
			log.debug("loadDecisionCacheItem - start");
			//Create the XACML request for the entitlement service
			String xacmlRequest = buildXACMLRequest(key);
			//Get the internal entitlement decision
			String xacmlResponse = pdp.evaluate(xacmlRequest);
			boolean decision = parseXACMLResponse(xacmlResponse);
			// Request and response are logged only for non-Permit decisions, and only at DEBUG.
			if(!decision) {
				log.debug("Request - " + xacmlRequest);
				log.debug("Response - " + xacmlResponse);
			}
			log.debug("loadDecisionCacheItem - end");
			return new DecisionCacheItem(decision);
		} catch(Exception ex) {
			return new DecisionCacheItem(ex.getMessage());
		}
	}

	/**
	 * Subject id is sent empty, action-id is the HTTP method, resource-id is service/operation,
	 * and the five key values go into the environment category. Only the key values pass through
	 * escapeXml.
	 */
	private String buildXACMLRequest(DecisionCacheKey key) {
		return
				"<Request xmlns=\"urn:oasis:names:tc:xacml:3.0:core:schema:wd-17\" CombinedDecision=\"false\" ReturnPolicyIdList=\"false\">"+
				    "<Attributes Category=\"urn:oasis:names:tc:xacml:1.0:subject-category:access-subject\">"+
			            "<Attribute AttributeId=\"urn:oasis:names:tc:xacml:1.0:subject:subject-id\" IncludeInResult=\"false\">"+
			                "<AttributeValue DataType=\"http://www.w3.org/2001/XMLSchema#string\"/>"+
			            "</Attribute>"+
		        	"</Attributes>"+
		        	"<Attributes Category=\"urn:oasis:names:tc:xacml:3.0:attribute-category:action\">"+
		                "<Attribute AttributeId=\"urn:oasis:names:tc:xacml:1.0:action:action-id\" IncludeInResult=\"false\">"+
		                    "<AttributeValue DataType=\"http://www.w3.org/2001/XMLSchema#string\">"+escapeXml(key.getMethod())+"</AttributeValue>"+
		                "</Attribute>"+
		            "</Attributes>"+
		        	"<Attributes Category=\"urn:oasis:names:tc:xacml:3.0:attribute-category:resource\">"+
		                "<Attribute AttributeId=\"urn:oasis:names:tc:xacml:1.0:resource:resource-id\" IncludeInResult=\"false\">"+
		                    "<AttributeValue DataType=\"http://www.w3.org/2001/XMLSchema#string\">"+xacmlServiceName+"/"+xacmlOperationName+"</AttributeValue>"+
		                "</Attribute>"+
		            "</Attributes>"+
					"<Attributes Category=\"urn:oasis:names:tc:xacml:3.0:attribute-category:environment\">"+
						"<Attribute AttributeId=\"http://wso2.org/claims/appId\" IncludeInResult=\"false\">"+
		                    "<AttributeValue DataType=\"http://www.w3.org/2001/XMLSchema#string\">"+escapeXml(key.getAppId())+"</AttributeValue>"+
		                "</Attribute>"+
						"<Attribute AttributeId=\"http://wso2.org/claims/appVersion\" IncludeInResult=\"false\">"+
		                    "<AttributeValue DataType=\"http://www.w3.org/2001/XMLSchema#string\">"+escapeXml(key.getAppVersion())+"</AttributeValue>"+
		                "</Attribute>"+
						"<Attribute AttributeId=\"http://wso2.org/claims/host\" IncludeInResult=\"false\">"+
		                    "<AttributeValue DataType=\"http://www.w3.org/2001/XMLSchema#string\">"+escapeXml(key.getHost())+"</AttributeValue>"+
		                "</Attribute>"+
						"<Attribute AttributeId=\"http://wso2.org/claims/serialNumber\" IncludeInResult=\"false\">"+
		                    "<AttributeValue DataType=\"http://www.w3.org/2001/XMLSchema#string\">"+escapeXml(key.getSerialNumber())+"</AttributeValue>"+
		                "</Attribute>"+
						"<Attribute AttributeId=\"http://wso2.org/claims/sponserId\" IncludeInResult=\"false\">"+
		                    "<AttributeValue DataType=\"http://www.w3.org/2001/XMLSchema#string\">"+escapeXml(key.getSponsorId())+"</AttributeValue>"+
		                "</Attribute>"+
		            "</Attributes>"+
				"</Request>";
	}
	
	//Escape XML special characters so request values cannot alter the request structure
	private static String escapeXml(String value) {
		// value must be non-null; key getters never return null because the key constructor turns
		// null into "". For example, a<b&c becomes a&lt;b&amp;c.
		StringBuilder sb = new StringBuilder(value.length());
		for (char c : value.toCharArray()) {
			switch (c) {
				case '&': sb.append("&amp;"); break;
				case '<': sb.append("&lt;"); break;
				case '>': sb.append("&gt;"); break;
				case '"': sb.append("&quot;"); break;
				case '\'': sb.append("&apos;"); break;
				default: sb.append(c);
			}
		}
		return sb.toString();
	}
	
	/**
	 * Throws instead of returning false when the response cannot be parsed, so the caller records
	 * an error rather than a Deny.
	 */
	private boolean parseXACMLResponse(String xacmlResponse) throws Exception {
		//Create Dom element from string
		Element element = buildXACMLResponseElement(xacmlResponse);
		if (element == null) {
			log.error("DOM of XACML response element can not be created from string");
			throw new Exception("DOM of XACML response element can not be created from string");
		}

		//Prepare response object from the Dom element
		ResponseCtx responseCtx = ResponseCtx.getInstance(element);
		//Get decision
		AbstractResult result = responseCtx.getResults().iterator().next();
		return AbstractResult.DECISION_PERMIT == result.getDecision();
	}
	
	private Element buildXACMLResponseElement(String xacmlResponse) {
		Document doc = null;
		
		// getBytes uses the platform default charset.
		ByteArrayInputStream inputStream = new ByteArrayInputStream(xacmlResponse.getBytes());
		DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();

		try {
			//This Code has been added to disable the xxe xml.external entity Injection
			dbf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			dbf.setFeature("http://xml.org/sax/features/external-general-entities", false);
			// Rejecting any DOCTYPE blocks entity declarations entirely; the two features above
			// turn off external entities as well.
			dbf.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
			
			// Keeps the XACML namespace on the parsed elements for ResponseCtx to read.
			dbf.setNamespaceAware(true);
			doc = dbf.newDocumentBuilder().parse(inputStream);
		} catch (ParserConfigurationException e) {
			log.error("ParserConfigurationException for DocumentBuilderFactory: " + e.getMessage());
			// Both catch blocks return null, which parseXACMLResponse turns into an exception.
			return null;
		} catch (Exception e) {
			log.error("XACML response can not be parsed: " + e.getMessage());
			return null;
		} finally {
			try {
				inputStream.close();
			} catch (IOException e) {
				log.error("Error in closing input stream of XACML response");
			}
		}
		// Reached only after a successful parse, so doc is non-null here.
		return doc.getDocumentElement();
	}
	
	/**
	 * Missing message properties become empty strings, so every value in the map is non-null.
	 */
	private HashMap<String,String> prepareSplunkBasicProperties(MessageContext mc) {
		HashMap<String,String> props = new HashMap<String,String>();
    	props.put("appID", (mc.getProperty("X-VFI-APP-ID") != null) ? mc.getProperty("X-VFI-APP-ID").toString() : "");
    	props.put("version", (mc.getProperty("X-VFI-APP-VERSION") != null) ? mc.getProperty("X-VFI-APP-VERSION").toString() : "");
    	props.put("correlationId", (mc.getProperty("X-VFI-CORRELATION-ID") != null) ? mc.getProperty("X-VFI-CORRELATION-ID").toString() : "");
    	props.put("serialNumber", (mc.getProperty("X-VFI-SERIAL-NUMBER") != null) ? mc.getProperty("X-VFI-SERIAL-NUMBER").toString() : "");
    	props.put("sponsorId", (mc.getProperty("X-VFI-SPONSOR-ID") != null) ? mc.getProperty("X-VFI-SPONSOR-ID").toString() : "");
    	props.put("environment", (mc.getProperty("SPLUNK_ENVIRONMENT") != null) ? mc.getProperty("SPLUNK_ENVIRONMENT").toString() : "");  	
    	props.put("connConfigGUID", (mc.getProperty("CON_CONFIG_GUID") != null) ? mc.getProperty("CON_CONFIG_GUID").toString() : "");
    	
    	return props;
	}
	
    private void logDebugToSplunk(MessageContext mc, Level logLevel, HashMap<String,String> props) {
    	// Proceeds only when logLevel is DEBUG or finer; e.g. INFO or ERROR returns at once.
    	if(!Level.DEBUG.isGreaterOrEqual(logLevel)) return;
    	// Values reach GenericSplunkLogger through the message context, and each call overwrites
    	// the SPLUNK_* properties left by the previous one.
    	mc.setProperty("SPLUNK_MESSAGE_TYPE", "DEBUG");
    	mc.setProperty("SPLUNK_MESSAGE", props.get("message"));
    	mc.setProperty("SPLUNK_MESSAGE_DETAILS", props.get("details"));
    	GenericSplunkLogger.log(mc);
    }
    
    /**
     * Logs whatever the level is, unlike logDebugToSplunk.
     */
    private void logErrorToSplunk(MessageContext mc, HashMap<String,String> props) {
        mc.setProperty("SPLUNK_MESSAGE_TYPE", "ERROR");
        mc.setProperty("SPLUNK_MESSAGE", "Error during internal entitlement");
        mc.setProperty("ERROR_NAME", INTERNAL_ENTITLEMENT_ERROR_LOG_PREFIX + props.get("errorName"));
        mc.setProperty("ERROR_EXCEPTION", INTERNAL_ENTITLEMENT_ERROR_LOG_PREFIX + props.get("errorException"));
        mc.setProperty("ERROR_MESSAGE", "Error during internal entitlement: " + props.get("errorName"));
        GenericSplunkLogger.log(mc);
    }
    
    /**
     * Non-static inner class, so each key also holds a reference to its mediator. Since nulls
     * become "", a null attribute and an empty one map to the same cache entry.
     */
    public class DecisionCacheKey {
    	
    	private String appId;
    	private String appVersion;
    	private String host;
    	private String serialNumber;
    	private String sponsorId;
    	private String method;
    	
    	public DecisionCacheKey(String appId, String appVersion, String host, String serialNumber, String sponsorId, String method) {
    		this.appId = (appId == null) ? "" : appId;
    		this.appVersion = (appVersion == null) ? "" : appVersion;
    		this.host = (host == null) ? "" : host;
    		this.serialNumber = (serialNumber == null) ? "" : serialNumber;
    		this.sponsorId = (sponsorId == null) ? "" : sponsorId;
    		this.method = (method == null) ? "" : method;
    	}
    	
		public String getAppId() { return appId; }
		public String getAppVersion() { return appVersion; }
		public String getHost() { return host; }
		public String getSerialNumber() { return serialNumber; }
		public String getSponsorId() { return sponsorId; }
		public String getMethod() { return method; }
    	
    	@Override
		public int hashCode() {
    		// Uses the same six fields as equals, which the cache needs to find an existing entry.
    		return Objects.hashCode(appId, appVersion, host, serialNumber, sponsorId, method);
    	}
    	
    	@Override
		public boolean equals(Object obj){
    		if (obj instanceof DecisionCacheKey && obj != null) {
    			DecisionCacheKey decisionCacheKey = (DecisionCacheKey) obj;
    	        return Objects.equal(appId, decisionCacheKey.appId)
    	        		&& Objects.equal(appVersion, decisionCacheKey.appVersion)
    	        		&& Objects.equal(host, decisionCacheKey.host)
    	        		&& Objects.equal(serialNumber, decisionCacheKey.serialNumber)
    	        		&& Objects.equal(sponsorId, decisionCacheKey.sponsorId)
    	        		&& Objects.equal(method, decisionCacheKey.method);
    	    }
    	    return false;
    	}

		@Override
		public String toString() {
			// Used in log lines and in the Splunk details text.
			return "DecisionCacheKey [appId=" + appId + ", appVersion="
					+ appVersion + ", host=" + host + ", serialNumber="
					+ serialNumber + ", sponsorId=" + sponsorId + ", method="
					+ method + "]";
		}
    }
    
    /**
     * Either a success that holds a decision, or a failure that holds a message; status tells them
     * apart, and a failure's decision is false.
     */
    public class DecisionCacheItem {
    	
    	private boolean status;
    	private String errorMessage;
    	private boolean decision;
    	
    	/**
    	 * errorMessage may be null when the caught exception had no message.
    	 */
    	public DecisionCacheItem(String errorMessage) {
    		status = false;
    		this.errorMessage = errorMessage;
    	}
    	
    	public DecisionCacheItem(boolean decision) {
    		status = true;
    		this.decision = decision;
    	}
    	
    	public boolean isStatus() { return status; }
    	public String getErrorMessage() { return errorMessage; }
    	public boolean getDecision() { return decision; }
    }
}
