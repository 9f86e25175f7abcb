/*
 * Stand-in for WSO2's throttle core (org.apache.synapse.commons.throttle.core, not served):
 * reads a MediatorThrottleAssertion policy (each ID of type ROLE followed by its Control with
 * MaximumCount, UnitTime and ProhibitTimePeriod, in milliseconds) into a role based context.
 */
package org.apache.synapse.commons.throttle.core;

import java.io.StringReader;
import java.io.StringWriter;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.stream.XMLOutputFactory;
import javax.xml.stream.XMLStreamWriter;

import org.apache.neethi.Policy;
import org.apache.synapse.commons.throttle.core.factory.ThrottleContextFactory;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

public class ThrottleFactory {

    private static final String NS = "http://www.wso2.org/products/wso2commons/throttle";
    private static final String ROLE_BASED_THROTTLE_KEY = "key_of_role_based_throttle";

    public static Throttle createMediatorThrottle(Policy policy) throws ThrottleException {
        ThrottleConfiguration configuration = new ThrottleConfiguration();
        try {
            StringWriter xml = new StringWriter();
            XMLStreamWriter writer = XMLOutputFactory.newInstance().createXMLStreamWriter(xml);
            policy.serialize(writer);
            writer.flush();
            DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
            dbf.setNamespaceAware(true);
            NodeList ids = dbf.newDocumentBuilder().parse(new InputSource(new StringReader(xml.toString())))
                    .getElementsByTagNameNS(NS, "ID");
            for (int i = 0; i < ids.getLength(); i++) {
                Element id = (Element) ids.item(i);
                // Only IDs of type ROLE are read and any other ID is skipped, unlike WSO2's
                // factory, which also builds IP and domain based throttle contexts.
                if (!"ROLE".equals(id.getAttributeNS(NS, "type"))) {
                    continue;
                }
                Node control = id.getNextSibling();
                while (control != null && !(control instanceof Element)) {
                    control = control.getNextSibling();
                }
                if (control == null) {
                    throw new ThrottleException("No Control for throttle ID " + id.getTextContent());
                }
                configuration.addControl(id.getTextContent().trim(), new ThrottleConfiguration.Control(
                        value((Element) control, "MaximumCount"), value((Element) control, "UnitTime"),
                        value((Element) control, "ProhibitTimePeriod")));
            }
        } catch (ThrottleException e) {
            throw e;
        } catch (Exception e) {
            throw new ThrottleException("Cannot read the throttle policy: " + e.getMessage());
        }
        Throttle throttle = new Throttle();
        throttle.addThrottleContext(ROLE_BASED_THROTTLE_KEY, ThrottleContextFactory.createThrottleContext(2, configuration));
        return throttle;
    }

    private static long value(Element control, String name) throws ThrottleException {
        NodeList nodes = control.getElementsByTagNameNS(NS, name);
        if (nodes.getLength() == 0) {
            if ("ProhibitTimePeriod".equals(name)) {
                return 0;
            }
            throw new ThrottleException("No " + name + " in the throttle policy");
        }
        return Long.parseLong(nodes.item(0).getTextContent().trim());
    }
}
