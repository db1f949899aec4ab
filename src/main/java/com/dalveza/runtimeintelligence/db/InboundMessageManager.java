/*
 * Holds one lazily created, process-wide FIFO queue of outbound REST response messages. produce
 * appends a message and calls notifyAll on the queue's monitor. consume removes the head, or
 * returns null at once when the queue is empty, so a thread that wants to block must synchronize
 * on getWaitObject() and wait itself. The static produced and consumed counters change only inside
 * these locked blocks.
 */
package com.dalveza.runtimeintelligence.db;

import com.dalveza.runtimeintelligence.api.RTIMessageIF;

import java.util.ArrayList;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
* Inbound to RTI Server represent the REST Responses
 */

public class InboundMessageManager {

    private static final Logger logger = LoggerFactory.getLogger(InboundMessageManager.class);

    private static InboundMessageManager inboundMessageManager = null;

    /**
     * Static, so the counts are shared process-wide. They are incremented only while the queue
     * monitor is held.
     */
    private static int producedMessages = 0;
    public static int getProducedMessages() {return producedMessages;}
    private static int consumedMessages = 0;
    public static int getConsumedMessages() {return consumedMessages;}

    private final ArrayList<RTIMessageIF> persistenceQueue;
    /**
     * Exposes the live list, not a copy, so other code that changes it should hold the
     * getWaitObject() monitor to stay consistent with produce and consume.
     */
    public ArrayList<RTIMessageIF> getPersistenceQueue() {return persistenceQueue;}

    /**
     * The queue itself is the monitor for both locking and wait/notify.
     */
    public Object getWaitObject() {return getPersistenceQueue();}

    public static synchronized InboundMessageManager getInstance() {
        if (inboundMessageManager == null) {inboundMessageManager = new InboundMessageManager();}
        return inboundMessageManager;
    }

    private InboundMessageManager() {
        logger.info("Creating InboundMessageManager");
        // Renames whichever thread first calls getInstance, because the constructor runs only once
        // in that caller's thread.
        Thread.currentThread().setName("RESTResponseThread");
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
                // Removing index 0 gives first-in, first-out order, with the remaining elements
                // shifted down.
                message = persistenceQueue.remove(0);
                logger.info("...transmitting {} response", message.messageName());
                consumedMessages += 1;
            }
        }
        return message;
    }

}
