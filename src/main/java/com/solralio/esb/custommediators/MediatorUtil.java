/*
 * Static helpers used by the custom mediators: parsing JSON into a map, HTML escaping, loading
 * registry resource properties, unwrapping binary-wrapped Base64 payloads, dumping properties at
 * debug level, null-safe property reads and finding the longest string. Apart from a logger, the
 * only state is the LOG_BASE64_MESSAGES switch, which chooses which way getPayloadData converts.
 */
package com.solralio.esb.custommediators;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.Enumeration;
import java.util.Map;
import java.util.Properties;

import javax.xml.bind.DatatypeConverter;

import org.apache.commons.lang3.StringEscapeUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.synapse.MessageContext;
import org.apache.synapse.SynapseException;
import org.apache.synapse.config.Entry;
import org.apache.synapse.registry.Registry;

public class MediatorUtil {

    private static final Log log = LogFactory.getLog(MediatorUtil.class);
    /**
     * With false, getPayloadData decodes binary-wrapped payloads to text and leaves other payloads
     * as they are.
     */
    private static final Boolean LOG_BASE64_MESSAGES = false;

    /**
     * Any Gson failure is logged and rethrown as a SynapseException whose message includes the
     * whole source string.
     */
    public static Map<String, String> parseJson(String json) {
        Gson gson = new Gson();
        Type stringStringMap = new TypeToken<Map<String, String>>(){}.getType();

        Map<String, String> jsonMap = null;

        try {
            jsonMap = gson.fromJson(json, stringStringMap);
        } catch (Exception ex) {
            log.error("An error has occurred wihile parsing JSON data. Source string: " + json);
            throw new SynapseException("An error has occurred wihile parsing JSON data. Source string: " + json);
        }

        return jsonMap;
    }

    public static String sanitize(String message){
        return StringEscapeUtils.escapeHtml4(message);
    }

    /**
     * A local entry definition for the path is used when one exists; otherwise a remote entry
     * keyed by the path is built. The caller always gets a Properties object, empty rather than
     * null when the entry has none.
     */
    public static Properties getRegistryProperties(MessageContext msgCtx, String resourcePath,
                                                   Registry registry) {

        // Get the proper local Entry using the resourcePath
        Entry propEntry = msgCtx.getConfiguration().getEntryDefinition(resourcePath);
        if (propEntry == null) {
            propEntry = new Entry();
            propEntry.setType(Entry.REMOTE_ENTRY);
            propEntry.setKey(resourcePath);
        }

        // Loads the properties from the referenced registry resource
        registry.getResource(propEntry, new Properties());

        return propEntry.getEntryProperties() != null ?
                propEntry.getEntryProperties() : new Properties();
    }

    public static String getPayloadData(String messageType, String payload) {

        // Null, empty and "[]" payloads are returned unchanged without any conversion.
        if(payload == null || payload.equals("") || payload.equals("[]")){
            return payload;
        } else {
            try {
                // A payload counts as binary when ":binary" appears in its first 12 characters,
                // for example an opening tag such as <ns:binary>. The text between the first '>'
                // and the last "</" is then taken as the Base64 content.
                if (payload.substring(0, Math.min(payload.length(), 12)).contains(":binary")) {

                    int b_ix = payload.indexOf(">") + 1;
                    int e_ix = payload.lastIndexOf("</");
                    payload = payload.substring(b_ix, e_ix);

                    //The variable "payload" has base64 data

                    if (!LOG_BASE64_MESSAGES) {
                        // Converts to plain text
                        byte[] bytes = DatatypeConverter.parseBase64Binary(payload);
                        // new String uses the platform default charset to turn the decoded bytes
                        // into text.
                        payload = new String(bytes);
                    }

                } else {
                    if (LOG_BASE64_MESSAGES) {
                        payload = DatatypeConverter.printBase64Binary(payload.getBytes());
                    }
                }
            } catch (Exception e) {
                // After an exception the method returns whatever payload held at that moment,
                // which may already be the text stripped from between the tags.
                log.error(e.getMessage());
            }

            return payload;
        }
    }

    /**
     * Builds a single "key=value, " line listing every property and logs it at debug level.
     */
    static void logDebugResourceProperties(Properties resource, String resourceName) {
        String str = "";

        Enumeration e = resource.propertyNames();
        while (e.hasMoreElements()) {
            String key = (String) e.nextElement();
            String val = resource.getProperty(key).toString();
            str += key + "=" + val + ", ";
        }
        log.debug(resourceName + " properties: " + str);
    }

    /**
     * Returns "" instead of null when the property is absent.
     */
    public static String getProperty(MessageContext mc, String name) {
        return mc.getProperty(name) != null ? mc.getProperty(name).toString() : "";
    }

    /**
     * Returns 0 for a null or empty array; for example, {"ab", "1", "xyz"} gives 3.
     */
    public static int getMaxLength(String[] strings) {
        if (strings == null) {
            return 0;
        }
        int maxLength = 0;
        for (String str : strings) {
            if (str.length() > maxLength) {
                maxLength = str.length();
            }
        }
        return maxLength;
    }

}
