package com.dalveza.runtimeintelligence.db;

import com.dalveza.runtimeintelligence.api.RTIMessageIF;

import java.util.ArrayList;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
* Outbound to RTI Server generate REST Requests
 */

public class OutboundMessageManager {

    private static final Logger logger = LoggerFactory.getLogger(OutboundMessageManager.class);

    private static OutboundMessageManager outboundMessageManager = null;

    private static int producedMessages = 0;
    public static int getProducedMessages() {
        return producedMessages;
    }

    private static int consumedMessages = 0;
    public static int getConsumedMessages() {
        return consumedMessages;
    }

    private final ArrayList<RTIMessageIF> persistenceQueue;
    public ArrayList<RTIMessageIF> getPersistenceQueue() {return persistenceQueue;}

    public Object getWaitObject() {return getPersistenceQueue();}

    public static OutboundMessageManager getInstance() {
        if (outboundMessageManager ==  null) {
            outboundMessageManager = new OutboundMessageManager();
        }
        return outboundMessageManager;
    }

    private OutboundMessageManager() {
        logger.info("Creating OutboundMessageManager");
        Thread.currentThread().setName("RESTInputThread");
        persistenceQueue = new ArrayList<RTIMessageIF>();
    }

    public void produce(RTIMessageIF message) {
        synchronized (getWaitObject()) {
            logger.info("...adding {} message to queue in thread {}", message.messageName(), Thread.currentThread().getName());
            persistenceQueue.add(message);
            producedMessages += 1;
            getWaitObject().notifyAll();
        }
    }

    public RTIMessageIF consume() {
        RTIMessageIF message = null;
        synchronized(getWaitObject()) {
            if (!persistenceQueue.isEmpty()) {
                message = persistenceQueue.remove(0);
                logger.info("...transmitting {} message", message.messageName());
                consumedMessages += 1;
            }
        }
        return message;
    }

}
