/*
 * Starts the Dropwizard service and wires its parts together. main passes the command-line
 * arguments to Dropwizard, which loads and bean-validates RTIJavaAppConfiguration and then calls
 * run. run repeats the application's own format checks and ends the process if they fail. It then
 * builds one CallHomeTask, loads its event filter, and hands that task to ReachOutTask. Both
 * tasks, the health checks and the Jersey resources all share that one task and configuration
 * instance.
 */
package com.dalveza.runtimeintelligence;

import com.codahale.metrics.health.HealthCheck;
import com.dalveza.runtimeintelligence.CallHome.CallHomeTask;
import com.dalveza.runtimeintelligence.ReachOut.ReachOutTask;
import com.dalveza.runtimeintelligence.exceptions.RuntimeExceptionMapper;
import com.dalveza.runtimeintelligence.health.CallHomeHealthCheck;
import com.dalveza.runtimeintelligence.health.ConfigurationHealthCheck;
import com.dalveza.runtimeintelligence.health.EventFilterHealthCheck;
import com.dalveza.runtimeintelligence.health.ReachOutHealthCheck;
import com.dalveza.runtimeintelligence.resources.EventFilterResource;
import com.dalveza.runtimeintelligence.resources.LicenseResource;
import com.dalveza.runtimeintelligence.resources.MessageResource;
import com.dalveza.runtimeintelligence.resources.RTIConfigurationResource;
import com.dalveza.runtimeintelligence.resources.TrackEventResource;
import com.dalveza.runtimeintelligence.resources.TrackExceptionResource;

import io.dropwizard.Application;
import io.dropwizard.lifecycle.Managed;
import io.dropwizard.setup.Bootstrap;
import io.dropwizard.setup.Environment;

import java.util.Arrays;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class RTIJavaAppApplication extends Application<RTIJavaAppConfiguration>
{
    private static final Logger logger = LoggerFactory.getLogger(RTIJavaAppConfiguration.class);
    /**
     * Set only inside run, so these are null until Dropwizard has called it.
     */
    private CallHomeTask callHomeTask;
    private ReachOutTask reachOutTask;
    private RTIJavaAppConfiguration configuration;

    public RTIJavaAppConfiguration getConfiguration()
    {
        return configuration;
    }

    public static void main(String[] args) throws Exception
    {
        // Dropwizard reads the command and config file path from args, builds the configuration
        // and then invokes run below.
        new RTIJavaAppApplication().run(args);
    }

    @Override
    public String getName()
    {
        return "RTIJavaApp";
    }

    @Override
    public void initialize(Bootstrap<RTIJavaAppConfiguration> bootstrap)
    {
        // Can register bundles for views, static HTML, SQL...
    }

    // Validates the RTIJavaAppConfiguration, then registers the managed tasks, health checks
    // and REST resources with the Dropwizard Environment.
    @Override
    public void run(RTIJavaAppConfiguration configuration, Environment environment)
    {
        logger.info("OS NAME = {}", System.getProperty("os.name"));
        // toString lists every setting on its own line and prints a placeholder in place of the
        // product key.
        logger.info(configuration.toString());
        this.configuration = configuration;
        // isValid checks formats beyond the null and empty constraints Dropwizard already
        // enforced; exit status 1 stops startup before any task or endpoint is registered.
        if (!this.configuration.isValid())
        {
            logger.error("Invalid configuration, aborting.");
            System.exit(1);
        }

        callHomeTask = new CallHomeTask(this.configuration);
        // The filter is loaded before ReachOutTask and the resources are created, so none of them
        // sees a task without its filter.
        callHomeTask.loadEventFilter(configuration.getEventFilterFilename());
        reachOutTask = new ReachOutTask(configuration, callHomeTask);
        // Explicit type arguments keep the element types uniform for the lambdas.
        Arrays.<Managed>asList(callHomeTask, reachOutTask).forEach(task -> environment.lifecycle().manage(task));
        // Each check is registered under its toString value as its name, so each of the four must
        // produce a distinct string.
        Arrays.<HealthCheck>asList(
                new ConfigurationHealthCheck(this.configuration),
                new CallHomeHealthCheck(callHomeTask),
                new EventFilterHealthCheck(callHomeTask),
                new ReachOutHealthCheck(reachOutTask)
        ).forEach(check -> environment.healthChecks().register(check.toString(), check));
        // Every resource gets the same task instances as the health checks, so REST calls act on
        // the state those checks report.
        Arrays.<Object>asList(
                new RTIConfigurationResource(this.configuration, callHomeTask),
                new EventFilterResource(this.configuration, callHomeTask),
                new TrackEventResource(callHomeTask),
                new TrackExceptionResource(callHomeTask),
                new LicenseResource(callHomeTask),
                new MessageResource(reachOutTask),
                new RuntimeExceptionMapper()
        ).forEach(restEndpoint -> environment.jersey().register(restEndpoint));
    }
}
