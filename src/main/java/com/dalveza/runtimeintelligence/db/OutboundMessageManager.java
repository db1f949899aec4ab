/*
 * Keeps one process-wide first-in first-out list of outbound RTIMessageIF messages that producers
 * and a consumer share. produce appends a message while holding the list's monitor, then wakes any
 * waiting threads. consume removes the oldest entry, or returns null when the list is empty; it
 * never blocks. A caller that wants to block can synchronize on getWaitObject and wait, because
 * produce notifies on that same object. Two static counters record how many messages were queued
 * and how many were removed.
 */
package com.dalveza.runtimeintelligence.db;

import com.dalveza.runtimeintelligence.api.RTIMessageIF;

import java.util.ArrayList;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class OutboundMessageManager {
    private final static Logger logger = LoggerFactory.getLogger(OutboundMessageManager.class);

    /**
     * The list itself is not synchronized, so every access must hold the lock on this list, which
     * is what getWaitObject returns; produce and consume both take it.
     */
    private final ArrayList<RTIMessageIF> persistenceQueue;

    // for diagnostics
    private static int producedMessages = 0;
    private static int consumedMessages = 0;
    public static int getProducedMessages() { return producedMessages; }
    public static int getConsumedMessages() { return consumedMessages; }

    /**
     * Created lazily by getInstance, which is synchronized so that two threads calling it at the
     * same time cannot each build a separate manager.
     */
    private static OutboundMessageManager outboundMessageManager = null;

    public ArrayList<RTIMessageIF> getPersistenceQueue() { return persistenceQueue; }

    public Object getWaitObject() { // lock and wait/notify monitor for the queue
        return persistenceQueue;
    }

    public static synchronized OutboundMessageManager getInstance() {
        if(outboundMessageManager == null) {
            outboundMessageManager = new OutboundMessageManager();
        }
        return outboundMessageManager;
    }

    private OutboundMessageManager() {

        logger.debug("Creating OutboundMessageManager");

        // Name the thread that creates the manager.
        Thread.currentThread().setName("RESTInputThread");

        persistenceQueue = new ArrayList<>();
    }

    public void produce(RTIMessageIF message) {
        synchronized (getWaitObject()) {
            logger.debug("...adding {} message to queue in thread {}", message.messageName(), Thread.currentThread().getName());
            persistenceQueue.add(message);
            producedMessages++;
            // notifyAll wakes every thread waiting on the list monitor, so a consumer blocked in
            // wait can pick up the new message.
            getWaitObject().notifyAll();
        }
    }

    // Called for every message
    public RTIMessageIF consume() {
        RTIMessageIF message = null;
        synchronized (getWaitObject()) {
            if( !persistenceQueue.isEmpty()) {
                // remove(0) takes the oldest entry, which keeps the order first-in first-out.
                message = persistenceQueue.remove(0);
                logger.debug("...transmitting {} message", message.messageName());
                consumedMessages++;
            }
        }
        // A null result means the queue was empty when the lock was taken.
        return message;
    }
}
