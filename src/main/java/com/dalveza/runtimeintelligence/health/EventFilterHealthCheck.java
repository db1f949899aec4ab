/*
 * Health check over the event filter held by CallHomeTask. It reports unhealthy when the filter
 * says it is invalid, and otherwise healthy, with the filter's toString in the message.
 */
package com.dalveza.runtimeintelligence.health;

import com.codahale.metrics.health.HealthCheck;
import com.dalveza.runtimeintelligence.CallHome.CallHomeTask;
import com.dalveza.runtimeintelligence.api.EventFilter;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class EventFilterHealthCheck extends HealthCheck {
    final private CallHomeTask callHomeTask;

    private final static Logger logger = LoggerFactory.getLogger(EventFilterHealthCheck.class);

    public EventFilterHealthCheck(CallHomeTask callHomeTask) {
        this.callHomeTask = callHomeTask;
    }

    @Override
    protected Result check() {
        logger.info("Started CallHome health check for Event Filter");
        // The filter is fetched again on every check, so the result follows whichever filter the
        // task holds at that moment.
        EventFilter eventFilter = callHomeTask.getEventFilter();

        if(!eventFilter.isValid()) {
            return Result.unhealthy("Event filter spec is malformed.");
        }

        return Result.healthy("Event filter is healthy: " + eventFilter.toString());
    }

    @Override
    public String toString() {
        return "Event Filter Health Check";
    }

}
