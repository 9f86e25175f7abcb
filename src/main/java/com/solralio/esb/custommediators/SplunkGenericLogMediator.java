/*
 * A Synapse mediator that sets this class's static logger level from the LOG_LEVEL property,
 * defaulting to INFO, and then hands the whole message context to GenericSplunkLogger. It always
 * returns true, so mediation continues.
 */
package com.solralio.esb.custommediators;

import com.solralio.esb.custommediators.splunklogger.GenericSplunkLogger;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.apache.synapse.MessageContext;
import org.apache.synapse.mediators.AbstractMediator;

public class SplunkGenericLogMediator extends AbstractMediator {
    private static final Logger log = Logger.getLogger(SplunkGenericLogMediator.class);

    public boolean mediate(MessageContext mc) {

        // Set correct logging level based on property value
        String logLevel = mc.getProperty("LOG_LEVEL") != null ? (String) mc.getProperty("LOG_LEVEL") : "INFO";
        log.setLevel(Level.toLevel(logLevel));

        log.debug("current log level is " + log.getLevel() + "(" + log.getLevel().toInt() + ")");
        GenericSplunkLogger.log(mc);

        return true;
    }

}
