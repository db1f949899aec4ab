/*
 * Reports call-home connectivity as a Codahale health check. It asks CallHomeTask for its
 * RemoteStatus and reports unhealthy only for OFFLINE or OPTOUT, and healthy for every other
 * status.
 */
package com.dalveza.runtimeintelligence.health;

import com.codahale.metrics.health.HealthCheck;
import com.dalveza.runtimeintelligence.CallHome.CallHomeTask;
import com.dalveza.runtimeintelligence.CallHome.RemoteStatus;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CallHomeHealthCheck extends HealthCheck {
    final private CallHomeTask callHomeTask;

    private final static Logger logger = LoggerFactory.getLogger(CallHomeHealthCheck.class);

    public CallHomeHealthCheck(CallHomeTask callHomeTask) {
        this.callHomeTask = callHomeTask;
    }

    @Override
    protected Result check() {
        logger.info("Started CallHome health check for connectivity");
        RemoteStatus status = callHomeTask.connectionStatus();

        // The status name appears in both outcomes, for example "UsageInfo connection is OFFLINE"
        // in an unhealthy result.
        String message = "UsageInfo connection is " + status.name();
        if(status != RemoteStatus.OFFLINE && status != RemoteStatus.OPTOUT) {
            return Result.healthy(message);
        } else {
            return Result.unhealthy(message);
        }
    }

    @Override
    public String toString() {
        return "CallHome Health Check";
    }

}
