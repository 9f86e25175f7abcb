/*
 * Stand-in for WSO2's throttle core (org.apache.synapse.commons.throttle.core, not served):
 * a configuration and the calls counted for each caller under it.
 */
package org.apache.synapse.commons.throttle.core;

import java.util.HashMap;
import java.util.Map;

public class ThrottleContext {

    static final class CallerState {
        long count;
        long unitEnd;
        long prohibitedUntil;
    }

    private final ThrottleConfiguration configuration;
    private final Map<String, CallerState> callers = new HashMap<String, CallerState>();

    public ThrottleContext(ThrottleConfiguration configuration) {
        this.configuration = configuration;
    }

    public ThrottleConfiguration getThrottleConfiguration() {
        return configuration;
    }

    CallerState getCallerState(String callerId) {
        CallerState state = callers.get(callerId);
        if (state == null) {
            state = new CallerState();
            callers.put(callerId, state);
        }
        return state;
    }
}
