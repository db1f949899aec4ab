package com.dalveza.runtimeintelligence;

import com.dalveza.runtimeintelligence.CallHome.CallHomeTask;
import com.dalveza.runtimeintelligence.health.CallHomeHealthCheck;
import com.dalveza.runtimeintelligence.health.ConfigurationHealthCheck;
import com.dalveza.runtimeintelligence.health.EventFilterHealthCheck;
import com.dalveza.runtimeintelligence.resources.EventFilterResource;
import com.dalveza.runtimeintelligence.resources.ExceptionResource;
import com.dalveza.runtimeintelligence.resources.LicenseResource;
import com.dalveza.runtimeintelligence.resources.RTIConfigurationResource;
import com.dalveza.runtimeintelligence.resources.TrackEventResource;

import io.dropwizard.Application;
import io.dropwizard.setup.Bootstrap;
import io.dropwizard.setup.Environment;

import java.util.Arrays;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class RTIJavaAppApplication extends Application<RTIJavaAppConfiguration> {
    private static final org.slf4j.Logger logger = LoggerFactory.getLogger(RTIJavaAppConfiguration.class);
    private CallHomeTask callHomeTask;
    private RTIJavaAppConfiguration configuration;

    public RTIJavaAppConfiguration getConfiguration() {
        return configuration;
    }

    public static void main(String[] args) throws Exception {
        new RTIJavaAppApplication().run(args);
    }

    @Override
    public String getName() {
        return "RTIJavaApp";
    }

    @Override
    public void initialize(Bootstrap<RTIJavaAppConfiguration> bootstrap) {
        // nothing to do yet
    }

    @Override
    public void run(RTIJavaAppConfiguration configuration, Environment env) {
        // log the configuration.  Useful for determining what configuration parameters are in use.
        logger.info(configuration.toString());

        this.configuration = configuration;
        if (!this.configuration.isValid()) {
            logger.error("Invalid configuration, aborting.");
            System.exit(1);
        }

        callHomeTask = new CallHomeTask(this.configuration);
        callHomeTask.loadEventFilter(configuration.getEventFilterFilename());

        // register callhome task:
        Arrays.asList(callHomeTask).forEach(resource -> {
            env.lifecycle().manage(resource);
        });

        // register health checks:
        Arrays.asList(
                new ConfigurationHealthCheck(this.configuration),
                new CallHomeHealthCheck(callHomeTask),
                new EventFilterHealthCheck(callHomeTask)
                )
                .forEach(resource -> {
                    env.healthChecks().register(resource.toString(), resource);
                });

        // throw in some endpoints
        Arrays.asList(
                new RTIConfigurationResource(this.configuration, callHomeTask),
                new EventFilterResource(this.configuration, callHomeTask),
                new TrackEventResource(callHomeTask),
                new ExceptionResource(callHomeTask),
                new LicenseResource(callHomeTask)
        )
                .forEach(restEndpoint -> {
                    env.jersey().register(restEndpoint);
                });
    }

}
