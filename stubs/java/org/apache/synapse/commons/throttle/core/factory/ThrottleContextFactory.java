/*
 * Stand-in for WSO2's throttle core (org.apache.synapse.commons.throttle.core, not served):
 * creates the throttle context of a configuration; type 2 is role based, the only type here.
 */
package org.apache.synapse.commons.throttle.core.factory;

import org.apache.synapse.commons.throttle.core.ThrottleConfiguration;
import org.apache.synapse.commons.throttle.core.ThrottleContext;

public class ThrottleContextFactory {

    public static ThrottleContext createThrottleContext(int contextType, ThrottleConfiguration configuration) {
        return new ThrottleContext(configuration);
    }
}
