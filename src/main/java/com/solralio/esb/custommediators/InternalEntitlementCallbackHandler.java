package com.solralio.esb.custommediators;

import org.apache.synapse.MessageContext;
import org.wso2.carbon.identity.entitlement.mediator.callback.EntitlementCallbackHandler;
import org.wso2.carbon.identity.entitlement.proxy.Attribute;

/**
 * Callback handler of the InternalEntitlementMediator (entitlement.callback.handler): the XACML
 * service and operation names, and the message properties that a decision depends on, in the
 * order the mediator's decision cache key reads them.
 */
public class InternalEntitlementCallbackHandler extends EntitlementCallbackHandler {

	private static final String SERVICE_NAME = "solralio";
	private static final String OPERATION_NAME = "invoke";
	private static final String[] ATTRIBUTE_PROPERTIES = {"X-VFI-APP-ID", "X-VFI-APP-VERSION", "HOST",
			"X-VFI-SERIAL-NUMBER", "X-VFI-SPONSOR-ID"};

	public String findServiceName(MessageContext mc) {
		return SERVICE_NAME;
	}

	public String findOperationName(MessageContext mc) {
		return OPERATION_NAME;
	}

	public Attribute[] findOtherAttributes(MessageContext mc) {
		Attribute[] attributes = new Attribute[ATTRIBUTE_PROPERTIES.length];
		for (int i = 0; i < ATTRIBUTE_PROPERTIES.length; i++) {
			attributes[i] = new Attribute(ATTRIBUTE_PROPERTIES[i], MediatorUtil.getProperty(mc, ATTRIBUTE_PROPERTIES[i]));
		}
		return attributes;
	}
}
