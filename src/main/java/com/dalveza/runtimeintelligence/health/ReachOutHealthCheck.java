/*
 * Health check that mirrors ReachOutTask.isEnabled: healthy when it is enabled, unhealthy when it
 * is disabled, with the boolean printed in the message.
 */
package com.dalveza.runtimeintelligence.health;

import com.codahale.metrics.health.HealthCheck;
import com.dalveza.runtimeintelligence.ReachOut.ReachOutTask;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Reports healthy when ReachOut is enabled.
 */
public class ReachOutHealthCheck extends HealthCheck {

    private final static Logger logger = LoggerFactory.getLogger(ReachOutHealthCheck.class);
    final private ReachOutTask reachOutTask;

    public ReachOutHealthCheck(ReachOutTask reachOutTask) {
        this.reachOutTask = reachOutTask;
    }

    @Override
    protected Result check() {
        logger.info("Started ReachOut health check");
        // The message embeds the raw boolean, for example "UsageInfo ReachOut is false". isEnabled
        // is called again below, so the message and the decision come from two separate calls.
        String message = "UsageInfo ReachOut is " + reachOutTask.isEnabled();

        if(reachOutTask.isEnabled()) {
            return Result.healthy(message);
        } else {
            return Result.unhealthy(message);
        }
    }

    @Override
    public String toString() {
        return "ReachOut Health Check";
    }
}
