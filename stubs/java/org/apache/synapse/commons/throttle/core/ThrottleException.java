/*
 * Stand-in for WSO2's throttle core (org.apache.synapse.commons.throttle.core, not served):
 * a policy that cannot be read or a caller that cannot be throttled.
 */
package org.apache.synapse.commons.throttle.core;

public class ThrottleException extends Exception {

    public ThrottleException(String message) {
        super(message);
    }
}
