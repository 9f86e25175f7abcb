/*
 * Stand-in for the WSO2 ESB (Synapse inside WSO2 Carbon) that loads these mediators. It builds a
 * Synapse configuration with Synapse's own builder, does for the mediators what a Carbon server
 * does (carbon.home, Carbon's registry service over the configuration's registry folder, the super
 * tenant on the thread), then runs one message through the main sequence with the real Synapse
 * engine, or through an Axis2 handler as Carbon's Axis2 engine does on an admin-service call, and
 * prints the outcome.
 *
 * Usage: Esb <synapse.xml> [handler class] [Name=Value ...] < body
 */
package com.solralio.esb.stubs;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Map;
import java.util.Scanner;
import java.util.TreeMap;
import java.util.TreeSet;

import org.apache.axiom.om.OMAbstractFactory;
import org.apache.axiom.om.OMXMLBuilderFactory;
import org.apache.axiom.soap.SOAPEnvelope;
import org.apache.axis2.context.ConfigurationContext;
import org.apache.axis2.context.ConfigurationContextFactory;
import org.apache.axis2.engine.Handler;
import org.apache.log4j.BasicConfigurator;
import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.apache.synapse.MessageContext;
import org.apache.synapse.SynapseException;
import org.apache.synapse.config.SynapseConfiguration;
import org.apache.synapse.config.xml.XMLConfigurationBuilder;
import org.apache.synapse.core.axis2.Axis2MessageContext;
import org.apache.synapse.core.axis2.Axis2SynapseEnvironment;
import org.wso2.carbon.context.PrivilegedCarbonContext;
import org.wso2.carbon.context.internal.OSGiDataHolder;

public class Esb {

    private static final int SUPER_TENANT_ID = -1234;

    private final ConfigurationContext configurationContext;
    private final SynapseConfiguration configuration;
    private final Axis2SynapseEnvironment environment;

    public Esb(InputStream definitions) throws Exception {
        if (System.getProperty("carbon.home") == null) {
            System.setProperty("carbon.home", new File(".").getAbsolutePath());
        }
        // The Axis2 configuration context here is empty, with no axis2.xml, transports or modules,
        // unlike a Carbon server, which builds it from its repository.
        configurationContext = ConfigurationContextFactory.createEmptyConfigurationContext();
        configuration = XMLConfigurationBuilder.getConfiguration(definitions, System.getProperties());
        OSGiDataHolder.getInstance().setRegistryService(
                ((FolderRegistry) configuration.getRegistry()).carbonRegistryService());
        PrivilegedCarbonContext.getThreadLocalCarbonContext().setTenantId(SUPER_TENANT_ID);
        environment = new Axis2SynapseEnvironment(configurationContext, configuration);
        configuration.init(environment);
    }

    /** A request as the HTTP transport hands it in: headers, and an optional XML body. */
    public MessageContext newMessage(Map<String, String> headers, String body) throws Exception {
        org.apache.axis2.context.MessageContext axis2Ctx = newAxis2Message(headers);
        SOAPEnvelope envelope = OMAbstractFactory.getSOAP11Factory().getDefaultEnvelope();
        // The body is always parsed as XML into a SOAP 1.1 envelope, whatever Content-Type header
        // is given, unlike the ESB's HTTP transport, which picks a message builder by content
        // type; a JSON body therefore fails here.
        if (body != null && !body.trim().isEmpty()) {
            envelope.getBody().addChild(OMXMLBuilderFactory.createOMBuilder(
                    new ByteArrayInputStream(body.getBytes(StandardCharsets.UTF_8))).getDocumentElement());
        }
        axis2Ctx.setEnvelope(envelope);
        return new Axis2MessageContext(axis2Ctx, configuration, environment);
    }

    public boolean inject(MessageContext message) {
        return environment.injectMessage(message);
    }

    public Handler.InvocationResponse invokeHandler(Handler handler, Map<String, String> headers,
                                                    InputStream envelope) throws Exception {
        org.apache.axis2.context.MessageContext axis2Ctx = newAxis2Message(headers);
        axis2Ctx.setEnvelope(OMXMLBuilderFactory.createSOAPModelBuilder(envelope, null).getSOAPEnvelope());
        return handler.invoke(axis2Ctx);
    }

    private org.apache.axis2.context.MessageContext newAxis2Message(Map<String, String> headers) {
        org.apache.axis2.context.MessageContext axis2Ctx = new org.apache.axis2.context.MessageContext();
        axis2Ctx.setConfigurationContext(configurationContext);
        TreeMap<String, String> transportHeaders = new TreeMap<String, String>(String.CASE_INSENSITIVE_ORDER);
        transportHeaders.putAll(headers);
        axis2Ctx.setProperty(org.apache.axis2.context.MessageContext.TRANSPORT_HEADERS, transportHeaders);
        return axis2Ctx;
    }

    /** Request headers given as Name=Value. */
    public static Map<String, String> headers(String... nameValues) {
        Map<String, String> headers = new TreeMap<String, String>();
        for (String nameValue : nameValues) {
            headers.put(nameValue.substring(0, nameValue.indexOf('=')), nameValue.substring(nameValue.indexOf('=') + 1));
        }
        return headers;
    }

    public static void main(String[] args) throws Exception {
        BasicConfigurator.configure();
        Logger.getRootLogger().setLevel(Level.INFO);
        // carbon.home has no repository/conf/carbon.xml: Carbon logs that it cannot read it, and needs none
        Logger.getLogger("org.wso2.carbon").setLevel(Level.FATAL);
        Esb esb = new Esb(new FileInputStream(args[0]));
        int first = args.length > 1 && !args[1].contains("=") ? 2 : 1;
        Map<String, String> headers = headers(Arrays.copyOfRange(args, first, args.length));
        if (first == 2) {
            Handler handler = (Handler) Class.forName(args[1]).newInstance();
            System.out.println("handler " + esb.invokeHandler(handler, headers, System.in));
            return;
        }
        String body = System.in.available() > 0 ? new Scanner(System.in, "UTF-8").useDelimiter("\\A").next() : null;
        MessageContext message = esb.newMessage(headers, body);
        try {
            esb.inject(message);
        } catch (SynapseException e) {
            System.out.println("fault " + e.getMessage());
        }
        for (Object key : new TreeSet<Object>(message.getPropertyKeySet())) {
            System.out.println("property " + key + " = " + message.getProperty((String) key));
        }
        Map<?, ?> transportHeaders = (Map<?, ?>) ((Axis2MessageContext) message).getAxis2MessageContext()
                .getProperty(org.apache.axis2.context.MessageContext.TRANSPORT_HEADERS);
        for (Map.Entry<?, ?> header : new TreeMap<Object, Object>(transportHeaders).entrySet()) {
            System.out.println("header " + header.getKey() + " = " + header.getValue());
        }
        System.out.println("body " + message.getEnvelope().getBody());
    }
}
