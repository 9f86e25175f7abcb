/*
 * Stand-in for WSO2's throttle core (org.apache.synapse.commons.throttle.core, not served):
 * allows a caller MaximumCount calls in each UnitTime; past that it denies until the unit ends,
 * or for ProhibitTimePeriod when that is above 0.
 */
package org.apache.synapse.commons.throttle.core;

public class RoleBasedAccessRateController {

    public AccessInformation canAccess(ThrottleContext context, String callerId, String roleId)
            throws ThrottleException {
        ThrottleConfiguration.Control control = context.getThrottleConfiguration().getControl(roleId);
        if (control == null) {
            return new AccessInformation(true);
        }
        long now = System.currentTimeMillis();
        synchronized (context) {
            ThrottleContext.CallerState state = context.getCallerState(callerId);
            if (now < state.prohibitedUntil) {
                return new AccessInformation(false);
            }
            if (now >= state.unitEnd) {
                state.unitEnd = now + control.unitTime;
                state.count = 0;
            }
            if (state.count < control.maximumCount) {
                state.count++;
                return new AccessInformation(true);
            }
            if (control.prohibitTimePeriod > 0) {
                state.prohibitedUntil = now + control.prohibitTimePeriod;
                state.unitEnd = state.prohibitedUntil;
            }
            return new AccessInformation(false);
        }
    }
}
