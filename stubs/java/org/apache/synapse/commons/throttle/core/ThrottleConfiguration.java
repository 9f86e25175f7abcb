/*
 * Stand-in for WSO2's throttle core (org.apache.synapse.commons.throttle.core, not served):
 * the Control of each configured caller ID of a throttle policy.
 */
package org.apache.synapse.commons.throttle.core;

import java.util.HashMap;
import java.util.Map;

public class ThrottleConfiguration {

    static final class Control {
        final long maximumCount;
        final long unitTime;
        final long prohibitTimePeriod;

        Control(long maximumCount, long unitTime, long prohibitTimePeriod) {
            this.maximumCount = maximumCount;
            this.unitTime = unitTime;
            this.prohibitTimePeriod = prohibitTimePeriod;
        }
    }

    private final Map<String, Control> controls = new HashMap<String, Control>();

    void addControl(String id, Control control) {
        controls.put(id, control);
    }

    Control getControl(String id) {
        return controls.get(id);
    }

    public String getConfigurationKeyOfCaller(String callerId) {
        return callerId != null && controls.containsKey(callerId) ? callerId : null;
    }
}
