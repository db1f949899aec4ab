/*
 * Holds tracking events in a first-in, first-out queue: enqueue appends at the tail and dequeue
 * removes from the head. Every method is synchronized on the instance, so one queue can be shared
 * by the threads that add and take events.
 */
package com.mitera.rui.sdk.tracking;

import com.mitera.rui.sdk.tracking.event.EventInfo;
import com.mitera.rui.sdk.util.DebugLog;

import java.util.ArrayDeque;

import org.apache.logging.log4j.Level;
import org.apache.logging.log4j.Logger;

public class EventManager 
{
	private static final Logger logger = DebugLog.getLogger(EventManager.class, Level.INFO);
	
	private final ArrayDeque<EventInfo> events;
	
	public EventManager() {
		// A deque utilized as a FIFO queue.
		this.events = new ArrayDeque<EventInfo>(2048);
	}
	
	public synchronized void enqueue(EventInfo event) {
		// Null events are dropped with a log line, so the queue never holds null and a null from
		// dequeue always means the queue was empty.
		if (event == null) {
			logger.info("Attempt to enqueue a NULL event.");
			return;
		}
		
		logger.info("Enqueuing event {}.", event.hashCode());
		this.events.addLast(event);
		logger.info("Queue size = {}.", this.events.size());
	}
	
	public synchronized EventInfo dequeue() {
		logger.info("EventManager dequeue, with size = {}.", this.events.size());
		// Checked before polling because the log line below calls hashCode on the result; callers
		// must handle the null returned for an empty queue.
		if (this.events.isEmpty()) {
			return null;
		}
		EventInfo rc = this.events.pollFirst();
		logger.info("EventManager dequeue returning {}.", rc.hashCode());
		return rc;
	}
	
	public synchronized int count() {
		return this.events.size();
	}
	
}
