package com.dalveza.runtimeintelligence.health;

import com.codahale.metrics.health.HealthCheck;
import com.dalveza.runtimeintelligence.CallHome.CallHomeTask;
import com.dalveza.runtimeintelligence.api.EventFilter;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class EventFilterHealthCheck extends HealthCheck {
    private final CallHomeTask callHomeTask;
    private static final Logger logger = LoggerFactory.getLogger(EventFilterHealthCheck.class);


    public EventFilterHealthCheck(CallHomeTask callHomeTask) {
        this.callHomeTask = callHomeTask;
    }

    @Override
    protected Result check() {
        logger.info("Started CallHome health check for connectivity");
        EventFilter eventFilter = callHomeTask.getEventFilter();
        if (!eventFilter.isValid()) {
            return Result.unhealthy("Whitelist is malformed.");
        } else {
            return Result.healthy("Whitelist is healthy: " + eventFilter.toString());
        }
    }

    @Override
    public String toString() {
        return "Whitelist Health Check";
    }


}
