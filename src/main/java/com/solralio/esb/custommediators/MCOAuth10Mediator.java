/*
 * Signs outgoing requests with OAuth 1.0: it computes an Authorization header value and stores it
 * in the message context as OAUTH-SIGNATURE, with OAUTH-SUCCESS-FLAG telling later mediation
 * whether signing worked. mediate builds an appID_version key, fetches an OAuthCacheItem for that
 * key from a Guava LoadingCache, and then createSignature applies the item's OAuthAuthentication
 * to the endpoint URL, method, content type and body. On a load or refresh, the loader reads the
 * app's configuration from the registry, derives the keystore password, reads a PKCS12 keystore
 * through the S3 agent and extracts the private key. The loader receives only the key, so mediate
 * must put the current MessageContext in threadLocal before calling the cache and remove it
 * afterwards. Load failures come back as items with status false instead of as exceptions.
 */
package com.solralio.esb.custommediators;

import com.google.common.cache.CacheBuilder;
import com.google.common.cache.CacheLoader;
import com.google.common.cache.LoadingCache;
import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;
import com.mastercard.api.core.model.HttpMethod;
import com.mastercard.api.core.security.oauth.OAuthAuthentication;
import com.solralio.esb.custommediators.agent.AmazonS3ResourceAgent;
import com.solralio.esb.custommediators.dataobjects.OAuthConfiguration;
import com.solralio.esb.custommediators.splunklogger.GenericSplunkLogger;

import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Properties;
import java.util.concurrent.TimeUnit;

import org.apache.commons.codec.binary.Base64;
import org.apache.commons.lang3.StringUtils;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.entity.ContentType;
import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.apache.synapse.MessageContext;
import org.apache.synapse.mediators.AbstractMediator;
import org.apache.synapse.registry.Registry;

public class MCOAuth10Mediator extends AbstractMediator {

    /**
     * Prepended to ERROR_NAME and ERROR_EXCEPTION in logErrorToSplunk so OAuth errors can be told
     * apart in the shared error properties.
     */
    private static final String OAUTH_ERROR_LOG_PREFIX = "OAUTH- ";

    private static final Logger log = Logger.getLogger(MCOAuth10Mediator.class);
    /**
     * The full registry path is this prefix plus the app key, for example
     * gov:/solralio/oauthconfigs/pos_2 for app "pos" version "2".
     */
    private static final String OAUTH_CONFIG_PREFIX = "gov:/solralio/oauthconfigs/";

    /**
     * Carries the MessageContext from mediate to loadOAuthConfiguration, which the cache loader
     * reaches with only the key; it holds a value only while oAuthCache.get runs.
     */
    private ThreadLocal<MessageContext> threadLocal = new ThreadLocal<MessageContext>();

    /**
     * Per-instance cache keyed by appID_version; it holds successful and failed items alike until
     * mediate invalidates a failure.
     */
    private LoadingCache<String, OAuthCacheItem> oAuthCache = null;

    private AmazonS3ResourceAgent amazonS3ResourceAgent;

    /**
     * Static and shared by every instance; both fields are filled once, in the static block, when
     * the class loads.
     */
    private static String splunkDataCenter = null;
    private static Properties properties = new Properties();

    static {
        try (InputStream in = MCOAuth10Mediator.class.getResourceAsStream("/custom.properties")) {
            // If this throws an IOException, it is only logged, and properties stays empty for the
            // life of the class.
            properties.load(in);
            // A splunk.datacenter system property takes precedence over the value from
            // custom.properties.
            splunkDataCenter = System.getProperty("splunk.datacenter") != null ? System.getProperty("splunk.datacenter") : properties.getProperty("splunk.log.data.center.value");
        }
        catch (IOException e) {
            log.error("Unexpected Error has occurred while reading the properties file.");
        }
    }

    public MCOAuth10Mediator() {
        // Refresh works per entry: the first get after the configured number of minutes reloads
        // that entry. If oauth.cache.refresh.duration.value is absent or not a number,
        // Long.parseLong throws and the mediator cannot be constructed.
        oAuthCache = CacheBuilder.newBuilder()
                .maximumSize(1000)
                .refreshAfterWrite(Long.parseLong(properties.getProperty("oauth.cache.refresh.duration.value")), TimeUnit.MINUTES)
                .build(new CacheLoader<String, OAuthCacheItem>() {
                    @Override
                    public OAuthCacheItem load(String key) throws Exception {
                        // A first load has no previous item, so loadOAuthCacheItem compares the
                        // registry timestamp against 0.
                        return loadOAuthCacheItem(key, null);
                    }


                    @Override
                    public ListenableFuture<OAuthCacheItem> reload(String key, OAuthCacheItem prevOAuthCacheItem) throws Exception {
                        // The reload runs synchronously in the thread that called get, which is
                        // why loadOAuthConfiguration can still find the message context in
                        // threadLocal. Passing the previous item lets the loader return it
                        // unchanged when the configuration timestamp has not moved.
                        return Futures.immediateFuture(loadOAuthCacheItem(key, prevOAuthCacheItem));
                    }

                });

        amazonS3ResourceAgent = new AmazonS3ResourceAgent();
    }

    @Override
    public boolean mediate(MessageContext mc) {

        // Set correct logging level based on property value
        String logLevel = mc.getProperty("LOG_LEVEL") != null ? (String) mc.getProperty("LOG_LEVEL") : "INFO";
        // log is static, so this level applies to every instance and every thread that uses this
        // class. log4j maps an unrecognised name to DEBUG.
        log.setLevel(Level.toLevel(logLevel));

        HashMap<String, String> splunkProps = prepareSplunkBasicProperties(mc);

        log.debug("buildAppKey - start");
        // For X-VFI-APP-ID "pos" and X-VFI-APP-VERSION "2" this gives "pos_2"; missing properties
        // are concatenated as "null", giving "null_null".
        String appKey = buildAppKey(mc);
        log.debug("buildAppKey - end");

        splunkProps.put("message", "MCOAuth10Mediator start");
        splunkProps.put("details", "MCOAuth10Mediator '" + appKey + "' start");

        logDebugToSplunk(mc, log.getLevel(), splunkProps);

        log.debug("Get oauth item from the cache - start");

        // This failure item is the default result, and it remains in place if get throws, so the
        // status check below covers both loader failures and cache exceptions.
        OAuthCacheItem oAuthCacheItem = new OAuthCacheItem(String.format("Failed to get cache item for the key: '%s'", appKey));

        try {
            // The cache loader reads the registry through the current message context
            threadLocal.set(mc);
            oAuthCacheItem = oAuthCache.get(appKey);
        } catch (Exception ex) {
        } finally {
            // Clearing the value keeps a reused worker thread from carrying this message's context
            // into a later cache load.
            threadLocal.remove();
        }

        // On failure the mediator still returns true, so mediation continues; later steps must
        // read OAUTH-SUCCESS-FLAG to see that no signature was produced.
        if (!oAuthCacheItem.isStatus()) {
            // a failure is not kept: the next message loads the configuration again
            oAuthCache.invalidate(appKey);
            mc.setProperty("OAUTH-SUCCESS-FLAG", "false");
            mc.setProperty("X-CP-PROCESSING-ERROR", "SYSTEM ERROR - General error");
            log.error(String.format("Get oauth item from the cache failed with the error: '%s'", oAuthCacheItem.getErrorMessage()));
            splunkProps.put("errorName", "Error while retrieving oauth item from the cache");
            splunkProps.put("errorException", oAuthCacheItem.getErrorMessage());
            logErrorToSplunk(mc, splunkProps);
            return true;
        }

        log.debug("Get oauth item from the cache - end");
        log.debug("Create signature and add it to the message context - start");

        String signature = null;

        try {
            // A malformed END_POINT_URL, an unknown METHOD name or a missing current_body makes
            // createSignature throw, and the failure is reported in the same way as a cache
            // failure.
            signature = createSignature(oAuthCacheItem, mc);
        } catch (Exception e) {
            mc.setProperty("OAUTH-SUCCESS-FLAG", "false");
            mc.setProperty("X-CP-PROCESSING-ERROR", "SYSTEM ERROR - General error");
            log.error(String.format("Create signature failed with the error: '%s'", e.getMessage()));
            splunkProps.put("errorName", "Error while building signature");
            splunkProps.put("errorException", e.getMessage());
            logErrorToSplunk(mc, splunkProps);
            return true;
        }

        // Both properties are set only after a signature has been produced, so OAUTH-SIGNATURE is
        // present whenever the flag is "true".
        mc.setProperty("OAUTH-SUCCESS-FLAG", "true");
        mc.setProperty("OAUTH-SIGNATURE", signature);
        log.debug("Create signature and add it to the message context - end");

        splunkProps.put("message", "MCOAuth10Mediator end");
        splunkProps.put("details", "MCOAuth10Mediator '" + appKey + "' end");

        logDebugToSplunk(mc, log.getLevel(), splunkProps);
        return true;
    }

    /**
     * Uses the same appID_version format as the keystore alias built in loadPrivateKey.
     */
    private String buildAppKey(MessageContext mc) {
        String appID = (String) mc.getProperty("X-VFI-APP-ID");
        String version = (String) mc.getProperty("X-VFI-APP-VERSION");
        return appID + "_" + version;
    }

    /**
     * Returns the previous item unchanged when the registry's updatedTime, in milliseconds, equals
     * the cached updatedAt, which skips re-reading the keystore; for example, 5000 against 5000
     * reuses the old signer. Any exception becomes a failure item that carries the exception's
     * message.
     */
    private OAuthCacheItem loadOAuthCacheItem(String key, OAuthCacheItem prevOAuthCacheItem) {
        try {
            log.debug("loadOAuthCacheItem - start");
            long updatedAt = prevOAuthCacheItem == null ? 0 : prevOAuthCacheItem.getUpdatedAt();
            OAuthConfiguration oAuthConfiguration = loadOAuthConfiguration(key);
            if (oAuthConfiguration == null) {
                throw new Exception(String.format("Can't find OAUTH configuration for the key: '%s'", key));
            }

            // A newer or older timestamp counts as a change, because only equality is tested.
            if (oAuthConfiguration.getUpdatedAt() == updatedAt) {
                log.debug("loadOAuthCacheItem - end. Configuration didn't change");
                return prevOAuthCacheItem;
            }

            PrivateKey privateKey = loadPrivateKey(oAuthConfiguration);

            OAuthAuthentication oAuthAuthentication = new OAuthAuthentication(oAuthConfiguration.getConsumerKey(), privateKey);
            log.debug("loadOAuthCacheItem - end. Configuration changed");
            return new OAuthCacheItem(oAuthAuthentication, oAuthConfiguration.getUpdatedAt());
        } catch (Exception ex) {
            return new OAuthCacheItem(ex.getMessage());
        }
    }

    /**
     * Requires mediate to have set threadLocal; it reads the registry through the current
     * message's Synapse configuration.
     */
    private OAuthConfiguration loadOAuthConfiguration(String key) throws Exception {

        MessageContext mc = threadLocal.get();
        Registry registry = mc.getConfiguration().getRegistry();

        if (registry == null) {
            throw new Exception("Cannot access registry:  Registry reference is null");
        }

        Properties oauthResource =
                MediatorUtil.getRegistryProperties(mc, OAUTH_CONFIG_PREFIX + key, registry);

        // The guid property serves as the existence marker for a configuration resource.
        if (oauthResource == null || oauthResource.getProperty("guid") == null) {
            throw new Exception("gov:/solralio/applications/" + key + " does not exist");
        }

        OAuthConfiguration oAuthConfiguration = new OAuthConfiguration();
        oAuthConfiguration.setAppID(oauthResource.getProperty("appID"));
        oAuthConfiguration.setAppVersion(oauthResource.getProperty("appVersion"));
        oAuthConfiguration.setConsumerKey(oauthResource.getProperty("consumerKey"));
        oAuthConfiguration.setKsPath(oauthResource.getProperty("ksPath"));

        // A new formatter is created on each call because SimpleDateFormat is not thread-safe. The
        // 'Z' is a literal, so the time is parsed in the JVM's default time zone; a missing
        // updatedTime makes parse throw, and the loader turns that into a failure item.
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");
        Date updatedTime = format.parse(oauthResource.getProperty("updatedTime"));
        oAuthConfiguration.setUpdatedAt(updatedTime.getTime());

        return oAuthConfiguration;
    }

    private PrivateKey loadPrivateKey(OAuthConfiguration oAuthConfiguration) throws Exception {

        // The alias must match the entry name inside the PKCS12 file, and the same derived
        // password protects both the store and the key.
        String ksAlias = oAuthConfiguration.getAppID() + "_" + oAuthConfiguration.getAppVersion();
        String ksPassword = createKsPassword(oAuthConfiguration);

        KeyStore keyStore;
        // try-with-resources closes the stream once the keystore has loaded, whether or not
        // loading succeeds.
        try (InputStream inputStream = amazonS3ResourceAgent.readAsStream(oAuthConfiguration.getKsPath())) {
            keyStore = KeyStore.getInstance("PKCS12");
            keyStore.load(inputStream, ksPassword.toCharArray());
        }

        // getKey returns null when the alias is absent, and that case is turned into the
        // descriptive exception below.
        PrivateKey privateKey = (PrivateKey) keyStore.getKey(ksAlias, ksPassword.toCharArray());

        if (privateKey == null) {
            throw new Exception(String.format("Private key does not exist for the alias '%s' in the '%s' KS file", ksAlias, oAuthConfiguration.getKsPath()));
        }

        return privateKey;
    }

    // Derives the keystore password: SHA-256 of the XOR of the zero-padded app ID, version and consumer key, Base64-encoded
    private String createKsPassword(OAuthConfiguration oAuthConfiguration) {
        // Example: appID "ab", version "1" and consumerKey "xyz" give length 3, so the padded
        // values are "0ab", "001" and "xyz".
        int length = MediatorUtil.getMaxLength(new String[]{oAuthConfiguration.getAppID(), oAuthConfiguration.getAppVersion(), oAuthConfiguration.getConsumerKey()});
        byte[] appIDArray = StringUtils.leftPad(oAuthConfiguration.getAppID(), length, '0').getBytes();
        byte[] versionIDArray = StringUtils.leftPad(oAuthConfiguration.getAppVersion(), length, '0').getBytes();
        byte[] consumerKeyArray = StringUtils.leftPad(oAuthConfiguration.getConsumerKey(), length, '0').getBytes();
        byte[] xor = new byte[length];

        // Each byte position mixes all three padded values; the result is always the length of the
        // longest input.
        for (int i = 0; i < length; i++) {
            xor[i] = (byte) (appIDArray[i] ^ versionIDArray[i] ^ consumerKeyArray[i]);
        }

        MessageDigest digest = null;
        try {
            digest = MessageDigest.getInstance("SHA-256");
        } catch (NoSuchAlgorithmException e) {

        }
        // SHA-256 gives 32 bytes, which Base64-encode to a 44-character password.
        byte[] hash = digest.digest(xor);
        byte[] base64 = Base64.encodeBase64(hash);
        return new String(base64);
    }

    private String createSignature(OAuthCacheItem oAuthCacheItem, MessageContext mc) throws Exception {

        URI uri = new URI((String) mc.getProperty("END_POINT_URL"));
        // METHOD must exactly match an HttpMethod constant name, because valueOf throws
        // IllegalArgumentException otherwise; GET is used when the property is absent.
        HttpMethod httpMethod = mc.getProperty("METHOD") != null ? HttpMethod.valueOf((String) mc.getProperty("METHOD")) : HttpMethod.GET;
        ContentType contentType = mc.getProperty("REQUEST_MESSAGE_TYPE") != null ? ContentType.parse((String) mc.getProperty("REQUEST_MESSAGE_TYPE")) : ContentType.APPLICATION_JSON;
        // current_body must be set, since toString is called on it directly; getPayloadData
        // unwraps a binary-wrapped Base64 body into text before signing.
        String payload = MediatorUtil.getPayloadData(null, mc.getProperty("current_body").toString());

        if (payload == null) payload = "";

        log.debug("URI: '" + uri + "'");
        log.debug("HttpMethod: '" + mc.getProperty("METHOD") + "'");
        log.debug("ContentType: '" + mc.getProperty("REQUEST_MESSAGE_TYPE") + "'");
        log.debug("Payload: '" + payload + "'");

        // The request only collects the Authorization header produced by sign()
        HttpRequestBase req = new HttpGet();
        // sign computes the OAuth header from the URI, method, content type and payload, and sets
        // it on req.
        oAuthCacheItem.getoAuthAuthentication().sign(uri, httpMethod, contentType, payload, req);

        // getFirstHeader returns null if sign added no Authorization header.
        return req.getFirstHeader("Authorization").getValue();
    }

    /**
     * An inner class holding either a ready signer or an error: status true means
     * oAuthAuthentication is set, while failure items have no signer and updatedAt 0.
     */
    public class OAuthCacheItem{
        private boolean status;
        private String errorMessage;
        private OAuthAuthentication oAuthAuthentication;
        private long updatedAt;

        public OAuthCacheItem(String errorMessage) {
            this.status = false;
            this.errorMessage = errorMessage;
        }

        public OAuthCacheItem(OAuthAuthentication oAuthAuthentication, long updatedAt) {
            this.status = true;
            this.oAuthAuthentication = oAuthAuthentication;
            this.updatedAt = updatedAt;
        }

        public boolean isStatus() {
            return status;
        }

        public String getErrorMessage() {
            return errorMessage;
        }

        public OAuthAuthentication getoAuthAuthentication() {
            return oAuthAuthentication;
        }

        public long getUpdatedAt() {
            return updatedAt;
        }
    }


    /**
     * Each missing message property becomes an empty string, so the map never holds null values
     * for these keys.
     */
    private HashMap<String, String> prepareSplunkBasicProperties(MessageContext mc) {
        HashMap<String, String> props = new HashMap<>();

        props.put("appID", mc.getProperty("X-VFI-APP-ID") != null ? mc.getProperty("X-VFI-APP-ID").toString() : "");
        props.put("version", mc.getProperty("X-VFI-APP-VERSION") != null ? mc.getProperty("X-VFI-APP-VERSION").toString() : "");
        props.put("correlationId", mc.getProperty("X-VFI-CORRELATION-ID") != null ? mc.getProperty("X-VFI-CORRELATION-ID").toString() : "");
        props.put("serialNumber", mc.getProperty("X-VFI-SERIAL-NUMBER") != null ? mc.getProperty("X-VFI-SERIAL-NUMBER").toString() : "");
        props.put("sponsorId", mc.getProperty("X-VFI-SPONSOR-ID") != null ? mc.getProperty("X-VFI-SPONSOR-ID").toString() : "");
        props.put("environment", mc.getProperty("SPLUNK_ENVIRONMENT") != null ? mc.getProperty("SPLUNK_ENVIRONMENT").toString() : "");
        props.put("connConfigGUID", mc.getProperty("X-VFI-CON-GUID") != null ? mc.getProperty("X-VFI-CON-GUID").toString() : "");

        return props;
    }

    private void logDebugToSplunk(MessageContext mc, Level logLevel, HashMap<String, String> props) {
        // isGreaterOrEqual is true only when the current level is DEBUG or finer, so at INFO these
        // start and end events are not sent.
        if (Level.DEBUG.isGreaterOrEqual(logLevel)) {
            mc.setProperty("SPLUNK_MESSAGE_TYPE", "DEBUG");
            mc.setProperty("SPLUNK_MESSAGE", props.get("message"));
            mc.setProperty("SPLUNK_MESSAGE_DETAILS", props.get("details"));

            GenericSplunkLogger.log(mc);
        }
    }

    /**
     * Error events are sent regardless of the log level, and read errorName and errorException
     * from the shared props map.
     */
    private void logErrorToSplunk(MessageContext mc, HashMap<String, String> props) {
        mc.setProperty("SPLUNK_MESSAGE_TYPE", "ERROR");
        mc.setProperty("SPLUNK_MESSAGE", "Error building OAUTH signature");
        mc.setProperty("ERROR_NAME", OAUTH_ERROR_LOG_PREFIX + props.get("errorName"));
        mc.setProperty("ERROR_EXCEPTION", OAUTH_ERROR_LOG_PREFIX + props.get("errorException"));
        mc.setProperty("ERROR_MESSAGE", "Error building OAUTH signature: " + props.get("errorName"));

        GenericSplunkLogger.log(mc);
    }

}
