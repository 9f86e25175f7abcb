/*
 * Stand-in for WSO2's throttle core (org.apache.synapse.commons.throttle.core, not served):
 * the answer of an access rate controller.
 */
package org.apache.synapse.commons.throttle.core;

public class AccessInformation {

    private final boolean accessAllowed;

    public AccessInformation(boolean accessAllowed) {
        this.accessAllowed = accessAllowed;
    }

    public boolean isAccessAllowed() {
        return accessAllowed;
    }
}
