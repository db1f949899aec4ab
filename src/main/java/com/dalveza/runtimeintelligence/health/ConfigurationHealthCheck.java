/*
 * Health check that reports unhealthy until the application configuration says it is initialized,
 * and healthy after that.
 */
package com.dalveza.runtimeintelligence.health;

import com.codahale.metrics.health.HealthCheck;
import com.dalveza.runtimeintelligence.RTIJavaAppConfiguration;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ConfigurationHealthCheck extends HealthCheck {
    final private RTIJavaAppConfiguration configuration;

    private final static Logger logger = LoggerFactory.getLogger(ConfigurationHealthCheck.class);

    public ConfigurationHealthCheck(RTIJavaAppConfiguration configuration) {
        this.configuration = configuration;
    }

    @Override
    protected Result check() {
        logger.info("Started configuration health check");
        // isInitialized is the only condition checked: a configuration that passes it is reported
        // as well-formed without inspecting any other setting.
        if(!configuration.isInitialized()) {
            return Result.unhealthy("Configuration wasn't completely initialized.");
        }

        return Result.healthy("Configuration is well-formed.");
    }

    @Override
    public String toString() {
        return "Configuration Health Check";
    }

}
