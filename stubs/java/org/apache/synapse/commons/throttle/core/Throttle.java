/*
 * Stand-in for WSO2's throttle core (org.apache.synapse.commons.throttle.core, not served):
 * throttle contexts by key.
 */
package org.apache.synapse.commons.throttle.core;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class Throttle {

    private final Map<String, ThrottleContext> contexts = new ConcurrentHashMap<String, ThrottleContext>();

    public void addThrottleContext(String key, ThrottleContext context) {
        contexts.put(key, context);
    }

    public ThrottleContext getThrottleContext(String key) {
        return contexts.get(key);
    }
}
