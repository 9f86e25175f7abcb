/*
 * Decides, for each message, whether the calling application may pass, and stores the answer "A",
 * "D" or "U" in the THROTTLING_RESULT property. mediate reads the app ID and version headers
 * through getProperties, then doThrottle reads the application's registry resource. Flag A or D is
 * returned as is, and flag C runs rate counting. For C, initThrottle first makes sure a policy XML
 * in the governance registry matches the app's maximum count and the system unit and prohibit
 * times. It then installs a role-based context for appID_appVersion into the shared Throttle,
 * which later messages and threads reuse alongside the version map.
 */
package com.solralio.esb.custommediators;

import com.solralio.esb.custommediators.splunklogger.GenericSplunkLogger;

import java.text.MessageFormat;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.axiom.om.OMElement;
import org.apache.axiom.om.OMNode;
import org.apache.axis2.context.ConfigurationContext;
import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.apache.neethi.PolicyEngine;
import org.apache.synapse.MessageContext;
import org.apache.synapse.SynapseException;
import org.apache.synapse.commons.throttle.core.AccessInformation;
import org.apache.synapse.commons.throttle.core.RoleBasedAccessRateController;
import org.apache.synapse.commons.throttle.core.Throttle;
import org.apache.synapse.commons.throttle.core.ThrottleConfiguration;
import org.apache.synapse.commons.throttle.core.ThrottleContext;
import org.apache.synapse.commons.throttle.core.ThrottleException;
import org.apache.synapse.commons.throttle.core.ThrottleFactory;
import org.apache.synapse.commons.throttle.core.factory.ThrottleContextFactory;
import org.apache.synapse.config.Entry;
import org.apache.synapse.core.axis2.Axis2MessageContext;
import org.apache.synapse.mediators.AbstractMediator;
import org.apache.synapse.registry.Registry;
import org.wso2.carbon.context.CarbonContext;
import org.wso2.carbon.context.RegistryType;
import org.wso2.carbon.registry.api.RegistryException;
import org.wso2.carbon.registry.api.Resource;

public class CustomThrottlingMediator extends AbstractMediator  {

	private static final Logger log = Logger.getLogger(CustomThrottlingMediator.class);

	/**
	 * Holds one throttle context per app key. It is volatile because it is read outside the
	 * synchronized block in initThrottle.
	 */
	private volatile Throttle throttle;
	/**
	 * Counts each request against a context and decides whether it is allowed. One controller is
	 * shared by every application key.
	 */
	private RoleBasedAccessRateController applicationRoleBasedAccessController = new RoleBasedAccessRateController();
	/**
	 * Records the registry entry version last used to build each app key's context. A different
	 * entry version later triggers a rebuild.
	 */
	private Map<String, Long> version;

	/**
	 * Holds MessageFormat placeholders: {0} throttle ID, {1} maximum count, {2} unit time and {3}
	 * prohibit period. The regexes in the static block depend on this exact tag text, including
	 * the wsp:Optional attribute on ProhibitTimePeriod.
	 */
	private static final String policyTemplate = "<wsp:Policy xmlns:wsp=\"http://schemas.xmlsoap.org/ws/2004/09/policy\" xmlns:throttle=\"http://www.wso2.org/products/wso2commons/throttle\">"
			+ " <throttle:MediatorThrottleAssertion>"
			+ " <wsp:Policy>"
			+ " <throttle:ID throttle:type=\"ROLE\">{0}</throttle:ID>"
			+ " <wsp:Policy>"
			+ " <throttle:Control>"
			+ " <wsp:Policy>"
			+ " <throttle:MaximumCount>{1}</throttle:MaximumCount>"
			+ " <throttle:UnitTime>{2}</throttle:UnitTime>"
			+ " <throttle:ProhibitTimePeriod wsp:Optional=\"true\">{3}</throttle:ProhibitTimePeriod>"
			+ " </wsp:Policy>"
			+ " </throttle:Control>"
			+ " </wsp:Policy> "
			+ " </wsp:Policy> "
			+ " </throttle:MediatorThrottleAssertion> "
			+ " </wsp:Policy>";
	
	private static final String APP_PREFIX = "gov:/solralio/applications/";
	private static final String THROTTLE_UNIT_TIME = "gov:/solralio/systemparameters/ThrottlingUnitTime";
	private static final String THROTTLE_PROHIBIT_PERIOD = "gov:/solralio/systemparameters/ThrottlingProhibitTimePeriod";
	/**
	 * A, D, C and U are the single-letter flags stored in registry resources and returned as
	 * THROTTLING_RESULT. C means "count requests" and never appears as a result.
	 */
	private static final String THROTTLE_ALLOW = "A";
	private static final String THROTTLE_DENY = "D";
	private static final String THROTTLE_CONTROLL = "C";
	private static final String THROTTLE_UNKNOWN = "U";

	
	private static Pattern maxCountPattern;
	private static Pattern unitTimePattern;
	private static Pattern prohibitTimeCountPattern;
	
	/**
	 * These patterns pull the current values out of a stored policy's text so they can be compared
	 * with the registry settings. They match only digits, so a negative value or a reformatted tag
	 * does not match.
	 */
	static 
	{
		maxCountPattern = 
				Pattern.compile("<throttle:MaximumCount>([0-9]+)</throttle:MaximumCount>");
		unitTimePattern = 
				Pattern.compile("<throttle:UnitTime>([0-9]+)</throttle:UnitTime>");
		prohibitTimeCountPattern = 
				Pattern.compile("<throttle:ProhibitTimePeriod wsp:Optional=\"true\">([0-9]+)</throttle:ProhibitTimePeriod>");
	}

	public CustomThrottlingMediator(){
		throttle = new Throttle();
		version = new ConcurrentHashMap<String, Long>();
	}

	/**
	 * Returns true whenever it returns, so the message always continues and later mediators act on
	 * THROTTLING_RESULT. Registry problems in the lookup steps surface as SynapseException.
	 */
	public boolean mediate(MessageContext mc) {

		String appID = null;
		String appVersion = null;
		
		String logLevel = (String) mc.getProperty("LOG_LEVEL");
		// Sets the level on the static logger shared by all messages. For a missing or
		// unrecognised LOG_LEVEL, log4j's toLevel falls back to DEBUG.
		log.setLevel(Level.toLevel(logLevel));
		
		HashMap<String, String> props = getProperties(mc);
		appID = props.get("appID");
		appVersion = props.get("appVersion");
		
		// getProperties always sets STATUS, either to U or to A, so this get never yields null. U
		// skips every registry lookup.
		if(props.get("STATUS").equals(THROTTLE_UNKNOWN)){
			
			log.debug("Throttling '" + appID + '_' + appVersion + "' unknown");		
			// This is true only when the logger level is DEBUG or finer, which matches when
			// log.debug would print.
			if(Level.DEBUG.isGreaterOrEqual(log.getLevel())) {
				mc.setProperty("SPLUNK_MESSAGE_TYPE", "DEBUG");
				mc.setProperty("SPLUNK_MESSAGE", "Throttling start");
				mc.setProperty("SPLUNK_MESSAGE_DETAILS", "Throttling '" + appID + '_' + appVersion + "' unknown");
				GenericSplunkLogger.log(mc);
			}
			
			mc.setProperty("THROTTLING_RESULT", THROTTLE_UNKNOWN);
			
			return true;
		}
		
		log.debug("Throttling '" + appID + '_' + appVersion + "' start");	
		
		if(Level.DEBUG.isGreaterOrEqual(log.getLevel())) {
			mc.setProperty("SPLUNK_MESSAGE_TYPE", "DEBUG");
			mc.setProperty("SPLUNK_MESSAGE", "Throttling start");
			mc.setProperty("SPLUNK_MESSAGE_DETAILS", "Throttling '" + appID + '_' + appVersion + "' start");
			GenericSplunkLogger.log(mc);
		}
		
		String result = doThrottle(mc, props);
		mc.setProperty("THROTTLING_RESULT", result);
		
		
		String throttlingResult = null;
		
		
		// Maps U to "Unknown" and A to "Allow"; every other code, in practice D, is shown as
		// "Denied".
		if (result.equals(THROTTLE_UNKNOWN)) throttlingResult = "Unknown"; else throttlingResult = result.equals(THROTTLE_ALLOW) ? "Allow" : "Denied";  
		
		
		// Any failure while logging is swallowed, so it cannot change the throttling result
		// already stored.
		try {
			log.debug("Throttling '" + appID + '_' + appVersion + "' end: " + throttlingResult);	
			
			if(Level.DEBUG.isGreaterOrEqual(log.getLevel())) {
				mc.setProperty("SPLUNK_MESSAGE_TYPE", "DEBUG");
				mc.setProperty("SPLUNK_MESSAGE", "Throttling end");
				mc.setProperty("SPLUNK_MESSAGE_DETAILS", "Throttling '" + appID + '_' + appVersion + "' end: " + throttlingResult);
				GenericSplunkLogger.log(mc);
			}
		}
		catch(Exception e){
		}
		// On a deny, the two system parameters are copied into message properties. Any failure,
		// including a missing "value", is only logged and the message still continues.
		if(result.equals(THROTTLE_DENY)){
			try {
				// populate throttle_unit_time and
				// throttle_prohibit_period properties
				Registry registry = mc.getConfiguration().getRegistry();
				// A null registry is only logged here; the calls below then fail and are caught by
				// the handler at the end of the block.
				if (registry == null){
					log.error("Registry reference is null");
				}
				
				Properties throttlingUnitTimeProperties = MediatorUtil
						.getRegistryProperties(mc, THROTTLE_UNIT_TIME,
								registry);
				mc.setProperty("THROTTLE_UNIT_TIME",
						throttlingUnitTimeProperties.getProperty("value")
								.toString());

				Properties throttlingProhibitTimeProperties = MediatorUtil
						.getRegistryProperties(mc, THROTTLE_PROHIBIT_PERIOD,
								registry);
				mc.setProperty("THROTTLE_PROHIBIT_PERIOD",
						throttlingProhibitTimeProperties.getProperty("value")
								.toString());
			}
			catch (Exception e){
				log.error("Throttle unit time and prohibit period could not be read from the registry", e);
			}
		}
		return true;
	}

	/**
	 * Both headers are checked before returning, so a request missing both logs two warnings. The
	 * map carries STATUS and, when it is A, the trimmed appID and appVersion.
	 */
	private HashMap<String, String> getProperties(MessageContext mc) {
		log.debug("Starting getProperties");
		String appID = null;
		String appVersion = null;

		HashMap<String, String> props = new HashMap<String, String>();

		// Get Application ID and Application Version
		String appIdHeader = MediatorUtil.getProperty(mc, "X-VFI-APP-ID");
		// Trimming keeps surrounding spaces out of the registry paths built from this value later.
		appID = appIdHeader == null ? null : appIdHeader.trim();
		if (appID == null || appID.toString().trim().length() == 0) {
			log.warn("X-VFI-APP-ID header is not sending by the client or it is empty. IS will take allow/deny decision");
			props.put("STATUS", THROTTLE_UNKNOWN);
		}

		String appVersionHeader = MediatorUtil.getProperty(mc,
				"X-VFI-APP-VERSION");
		appVersion = appVersionHeader == null ? null : appVersionHeader.trim();
		if (appVersion == null || appVersion.toString().trim().length() == 0) {
			log.warn("X-VFI-APP-VERSION header is not sending by the client or it is empty. IS will take allow/deny decision");
			props.put("STATUS", THROTTLE_UNKNOWN);
		}

		if (props.containsKey("STATUS") && props.get("STATUS").equals(THROTTLE_UNKNOWN)) return props;

		// The ID and version are joined into registry paths, so a value such as "x/y" would reach
		// another resource. Such requests are treated as unknown instead.
		if (!isPathSegment(appID) || !isPathSegment(appVersion)) {
			log.warn("X-VFI-APP-ID or X-VFI-APP-VERSION header contains a path separator. IS will take allow/deny decision");
			props.put("STATUS", THROTTLE_UNKNOWN);
			return props;
		}

		props.put("appID", appID);
		props.put("appVersion", appVersion);

		// Unlike a bad header, an unreachable registry is an error and aborts mediation with an
		// exception.
		Registry registry = mc.getConfiguration().getRegistry();

		if (registry == null) {
			log.error("Can not access registry:  Registry reference is null");
			throw new SynapseException(
					"Can not access registry:  Registry reference is null");
		}
		
		props.put("STATUS", THROTTLE_ALLOW);		
		
		return props;
	}

	/**
	 * The value must not be null; the caller has already ruled out null and blank values.
	 */
	private static boolean isPathSegment(String value) {
		return value.indexOf('/') < 0 && value.indexOf('\\') < 0;
	}

	/**
	 * Escapes the five XML special characters so an ID can be placed inside the policy template.
	 * For example, "a&b" becomes "a&amp;b".
	 */
	private static String escapeXml(String value) {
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

	private String doThrottle(MessageContext mc,HashMap<String, String> props){

		boolean canAccess = true;
		// Responses skip both initialisation and counting, so for a C application a response
		// always comes back as A.
		boolean isResponse = mc.isResponse();
		
		String appID = props.get("appID");
		String appVersion = props.get("appVersion");

		log.debug("Starting doThrottle");
		
		org.apache.axis2.context.MessageContext axis2MC =
				((Axis2MessageContext) mc).
						getAxis2MessageContext();
		ConfigurationContext cc = axis2MC.getConfigurationContext();
		
		Registry registry = mc.getConfiguration().getRegistry();

		if (registry == null) {
			log.error("Can not access registry:  Registry reference is null");
			throw new SynapseException(
					"Can not access registry:  Registry reference is null");
		}
		
		// The key joins ID and version with an underscore: app "pay", version "2" gives "pay_2".
		// The same key names the registry resource, the policy file and the throttle context.
		String appKey = appID + "_" + appVersion;
		
		log.debug("Searching application " + appKey);

		Properties applicationResource = MediatorUtil.getRegistryProperties(mc, APP_PREFIX + appKey, registry);
		
		// A missing resource or a missing throttlingAccess flag yields U rather than an error.
		if (applicationResource != null	&& applicationResource.getProperty("throttlingAccess") != null) {
			String throttlingAccessValue = applicationResource.getProperty("throttlingAccess").toString();
			log.debug("Application throttle value: " + throttlingAccessValue);

			if (THROTTLE_ALLOW.equals(throttlingAccessValue)) return THROTTLE_ALLOW;
			else if (THROTTLE_DENY.equals(throttlingAccessValue)) return THROTTLE_DENY;
			else if(THROTTLE_CONTROLL.equals(throttlingAccessValue)) {
				if (!isResponse) {
					boolean status = initThrottle(mc, cc, appID, appVersion);
					// When initThrottle reports false (no guid, or system parameters missing or
					// unreadable), the request is allowed without counting.
					if(!status) 
						return THROTTLE_ALLOW;
				}						
				
				if ((!isResponse) && throttle != null) {

					AccessInformation info = null;

					try {
						String ipBasedKey = (String) ((TreeMap<?,?>)axis2MC.getProperty("TRANSPORT_HEADERS")).get("X-Forwarded-For");
						if(ipBasedKey == null){
							ipBasedKey = (String) axis2MC.getProperty("REMOTE_ADDR");
						}
						String customThrottleKey = appID + "_" + appVersion;
						// initThrottle has just registered this context under the same
						// appID_appVersion key.
						ThrottleContext apiThrottleContext = throttle.getThrottleContext(customThrottleKey);

						ThrottleConfiguration config = apiThrottleContext.getThrottleConfiguration();
						String consumerRoleID =  config.getConfigurationKeyOfCaller(customThrottleKey);
						// Counts this request in the context's current window; info reports
						// whether the limit has been reached.
						info = applicationRoleBasedAccessController.canAccess(apiThrottleContext, customThrottleKey, consumerRoleID);
						canAccess = info.isAccessAllowed();
					} catch (ThrottleException e) {
						// handleException logs and rethrows as SynapseException, so a counting
						// error aborts mediation instead of allowing the request.
						handleException("Error while trying evaluate IPBased throttling policy", e);
					}
				}
				log.debug("Returning canAccess=" + canAccess);
				
				if(!canAccess) return THROTTLE_DENY; else return THROTTLE_ALLOW;
			} 
			else {
				// Any flag other than A, D or C is a configuration error and aborts mediation.
				log.info("Unknown throttlingAccess flag in " + APP_PREFIX + appKey);
				throw new SynapseException("Unknown throttlingAccess flag in " + APP_PREFIX + appKey);
			}
		} else {
			log.warn(APP_PREFIX + appKey +" does not exist. IS will take allow/deny decision");
			return THROTTLE_UNKNOWN;
		}
	}

	/**
	 * Returns false only when the app has no guid or the system parameters cannot be read or
	 * parsed, and the caller then allows the request. Otherwise it brings the policy and context
	 * up to date and returns true, or throws.
	 */
	private boolean initThrottle(MessageContext synCtx, ConfigurationContext cc, String appID, String appVersion){
		String policyKey = "/solralio/policies/" + appID + "_" + appVersion + ".xml";
		Registry registry = synCtx.getConfiguration().getRegistry();
		if (registry == null){
			log.error("Registry reference is null");
			throw new SynapseException("Registry reference is null");
		}

		String appKey = appID + "_" + appVersion;
		
		Properties applicationResource = MediatorUtil.getRegistryProperties(synCtx, APP_PREFIX + appKey, registry);

		if (applicationResource == null	|| applicationResource.getProperty("guid") == null) {
			log.info(APP_PREFIX + appKey + " does not exist. IS will take allow/deny decision");
			return false;
		}

		// Tracks which parameter was being read, so the log message in the handler names the one
		// that failed.
		String systemParameter = "";
		long throttlingUnitTime, throttlingProhibitTime;

		try {
			systemParameter = THROTTLE_UNIT_TIME;
			Properties throttlingUnitTimeProperties = MediatorUtil.getRegistryProperties(synCtx, systemParameter, registry);
			throttlingUnitTime = Long.parseLong(throttlingUnitTimeProperties.getProperty("value"));

			systemParameter = THROTTLE_PROHIBIT_PERIOD;
			Properties throttlingProhibitTimeProperties = MediatorUtil.getRegistryProperties(synCtx, systemParameter, registry);
			throttlingProhibitTime = Long.parseLong(throttlingProhibitTimeProperties.getProperty("value"));
		} catch (Exception e) {
			log.info(String.format("gov:/solralio/systemparameters/%s does not exist. IS will take allow/deny decision", systemParameter));
			return false;
		}
		// A missing or non-numeric throttlingMaxRequestCount is not caught here and leaves the
		// method as an exception.
		int throttlingMaxCount = Integer.parseInt(applicationResource.getProperty("throttlingMaxRequestCount").toString());

		// The same policy path is read with the "gov:" prefix here and written without it by
		// createPolicy into the system governance registry.
		OMNode lookedResource = registry.lookup("gov:" + policyKey);

		
		if (lookedResource == null) {
			String policyXml = buildPolicyXml(appID, appVersion, throttlingMaxCount, throttlingUnitTime, throttlingProhibitTime);
			createPolicy(policyXml, policyKey);
		} else {
			// Each stored value defaults to 0 when its tag is absent or does not parse. Any
			// mismatch then forces a rewrite unless the configured value is also 0.
			Matcher matcher = maxCountPattern.matcher(lookedResource.toString());
			int maxCountInCurrentPolicy = 0;
			if(matcher.find()){
				try{
					maxCountInCurrentPolicy = Integer.parseInt(matcher.group(1));
				} catch (NumberFormatException nfe) {
					log.info("NumberFormatException has occurred while parsing " + matcher.group(1) + " Error Message: " + nfe.getMessage());					
				}
			}
			
			matcher = unitTimePattern.matcher(lookedResource.toString());
			long unitTimeInCurrentPolicy = 0;
			if(matcher.find()){
				try{
				
				unitTimeInCurrentPolicy = Long.parseLong(matcher.group(1));
				} catch (NumberFormatException nfe) {
					log.info("NumberFormatException has occurred while parsing " + matcher.group(1) + " Error Message: " + nfe.getMessage());					
				}
			}
				
			matcher = prohibitTimeCountPattern.matcher(lookedResource.toString());
			long prohibitTimeInCurrentPolicy = 0;
			if(matcher.find()){
				try{
				prohibitTimeInCurrentPolicy = Long.parseLong(matcher.group(1));
				} catch (NumberFormatException nfe) {
					log.info("NumberFormatException has occurred while parsing " + matcher.group(1) + " Error Message: " + nfe.getMessage());					
				}
			}
			
			// For example, a stored MaximumCount of 100 with a registry count of 150 deletes the
			// policy and writes a new one with 150.
			if ((throttlingMaxCount != maxCountInCurrentPolicy)
					|| (throttlingUnitTime != unitTimeInCurrentPolicy)
					|| (throttlingProhibitTime != prohibitTimeInCurrentPolicy)) {
				// The old resource is removed before the new policy is written to the same path.
				registry.delete(policyKey);
				String policyXml = buildPolicyXml(appID, appVersion, throttlingMaxCount, throttlingUnitTime, throttlingProhibitTime);
				createPolicy(policyXml, policyKey);
			}
		}

		
		
		// The entry definition tells whether the policy is a dynamic registry entry and carries
		// its cache state and version.
		Entry entry = synCtx.getConfiguration().getEntryDefinition("gov:" + policyKey);
		Object entryValue = null;
		
		boolean reCreate = false;

		long localVersion = 0;
		// An app key never built before compares as version 0.
		if (version.containsKey(appKey)) localVersion = version.get(appKey);

		log.debug("Throttle is null: " + (throttle == null) + 
					".Entry Cached " + entry.isCached() + 
					". Entry Expired:" + entry.isExpired());

		// A dynamic entry is fetched again only when it is uncached or expired. A rebuild is
		// requested only if its version differs from the one stored: stored 3 and entry 4
		// rebuilds, while 4 and 4 does not.
		if (entry.isDynamic()) {
			if ((!entry.isCached() || (entry.isExpired() || throttle == null))) {
				entryValue = synCtx.getEntry("gov:" + policyKey);
				if(localVersion != entry.getVersion())
				{
					reCreate = true;
				}
			}
		} else {
			if (throttle == null) entryValue = synCtx.getEntry("gov:" + policyKey);
		}
		// If no context exists yet for this key, as on the first C request for an app, it must be
		// built whatever the versions say.
		if(throttle != null)
		{
			ThrottleContext con  = throttle.getThrottleContext(appKey);
			if(con == null) 
			{ 
				if (entryValue == null) {
					entryValue = synCtx.getEntry("gov:" + policyKey);
				}
				reCreate = true;
			}
		}
		
		if (reCreate || throttle == null) {
			log.debug("Recreate throttle " + reCreate + "Current Version:" +
						localVersion + "Entry Version:" + entry.getVersion());
			// The entry version is recorded before the context is built, under the key that later
			// comparisons use.
			if (entryValue != null && entryValue instanceof OMElement) {
				version.put(appKey, entry.getVersion());
				try {
					// Serialises context creation across threads on this mediator instance, and
					// re-checks the condition inside the lock.
					synchronized (this) {
						if (throttle == null || reCreate) {
							log.debug("throttle context initialization for the key: " + appKey);
							Throttle th = ThrottleFactory.createMediatorThrottle(PolicyEngine.getPolicy((OMElement) entryValue));
							// Only the role-typed context from the parsed policy is taken, by its
							// fixed key. If it is absent, nothing is added for this app.
							ThrottleContext throttleContext = th.getThrottleContext("key_of_role_based_throttle");
							if (throttleContext != null) {
								ThrottleConfiguration throttleConfiguration = throttleContext.getThrottleConfiguration();
								// 2 selects the role-based throttle context type
								ThrottleContext resourceContext = ThrottleContextFactory.createThrottleContext(2, throttleConfiguration);
								// Registered under appKey, which is the key doThrottle uses to
								// fetch the context for counting.
								throttle.addThrottleContext(appKey, resourceContext);
							}
						}
					}
				} catch (ThrottleException e) {
					handleException("Error processing the throttling policy", e);
				}

			} else {
				// Fails mediation when the policy entry could not be loaded as an XML element.
				handleException("Unable to load throttling policy using key: " + policyKey);
			}
		} else {
			log.debug("No changes");
		}
		return true;
	}

	/**
	 * Writes the policy as application/xml through the thread's Carbon context into the system
	 * governance registry. A registry error is rethrown as SynapseException.
	 */
	private void createPolicy(String policyXml, String registryLocation) {
		CarbonContext carbonContext = CarbonContext.getThreadLocalCarbonContext();
		org.wso2.carbon.registry.api.Registry registy = carbonContext.getRegistry(RegistryType.SYSTEM_GOVERNANCE);

		try {
			Resource policy = registy.newResource();
			policy.setMediaType("application/xml");
			policy.setContent(policyXml);
			registy.put(registryLocation,policy);
		} catch (RegistryException e) {
			handleException("An error has occurred while creating policy in registry", e);
		}
	}

	/**
	 * Generate policy for application throttling
	 */
	private String buildPolicyXml(String applicationId, String versionNo, int throttlingMaxCount, long throttlingUnitTime, long throttlingProhibitTime) {
		String policyName = escapeXml(applicationId + "_" + versionNo);

		// The numbers are passed as strings so MessageFormat inserts them verbatim; a raw 1000
		// would be formatted with a grouping separator as "1,000" and break the digit-only
		// regexes.
		Object[] throttlingParameters = new Object[]{
				policyName,
				Integer.toString(throttlingMaxCount),
				Long.toString(throttlingUnitTime),
				Long.toString(throttlingProhibitTime)
		};

		return MessageFormat.format(policyTemplate, throttlingParameters);
	}	
	/**
	 * Logs and then always throws, so the callers never continue after calling it.
	 */
	private void handleException(String msg, Exception e) {
		log.error(msg, e);
		throw new SynapseException(msg, e);
	}

	private void handleException(String msg) {
		log.error(msg);
		throw new SynapseException(msg);
	}
}
