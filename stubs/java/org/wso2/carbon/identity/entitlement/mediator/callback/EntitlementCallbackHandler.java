/*
 * Stand-in for WSO2 Identity Server's entitlement mediator callback (not served): tells the
 * entitlement mediator the service, the operation and the other XACML attributes of a message.
 */
package org.wso2.carbon.identity.entitlement.mediator.callback;

import org.apache.synapse.MessageContext;
import org.wso2.carbon.identity.entitlement.proxy.Attribute;

public abstract class EntitlementCallbackHandler {

    public abstract String findServiceName(MessageContext synCtx);

    public abstract String findOperationName(MessageContext synCtx);

    public abstract Attribute[] findOtherAttributes(MessageContext synCtx);
}
