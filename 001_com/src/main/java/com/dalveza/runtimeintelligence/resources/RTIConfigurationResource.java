package com.dalveza.runtimeintelligence.resources;

import com.dalveza.runtimeintelligence.CallHome.CallHomeTask;
import com.dalveza.runtimeintelligence.CallHome.RemoteStatus;
import com.dalveza.runtimeintelligence.RTIJavaAppConfiguration;
import com.dalveza.runtimeintelligence.api.RTIConfiguration;

import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Path("/usageinfo/configuration")
@Produces(MediaType.APPLICATION_JSON)
public class RTIConfigurationResource {

    private static final Logger logger = LoggerFactory.getLogger(RTIConfigurationResource.class);
    private final CallHomeTask callHomeTask;
    private final RTIJavaAppConfiguration configuration;

    // Getter for configuration
    public RTIJavaAppConfiguration getConfiguration() {
        return configuration;
    }

    public RTIConfigurationResource(RTIJavaAppConfiguration configuration, CallHomeTask callHomeTask) {
        this.configuration = configuration;
        this.callHomeTask = callHomeTask;
    }

    @GET
    @Produces(MediaType.APPLICATION_JSON)
    public RTIConfiguration showConfiguration() {
        logger.info("REST request for configuration information");
        String config  = configuration.toString();
        logger.info("Result:\n" + config);
        return new RTIConfiguration(configuration);
    }

    @GET
    @Path("/disconnect")
    @Produces(MediaType.APPLICATION_JSON)
    public Response disconnect() {
        logger.info("Received REST disconnect command");
        RemoteStatus status = callHomeTask.disconnect();
        logger.info("Result for disconnect: {}", status.name());
        String json = jsonStatus("disconnect", callHomeTask);
        return Response.ok(json, MediaType.APPLICATION_JSON_TYPE).build();
    }

    @GET
    @Path("/reconnect")
    @Produces(MediaType.APPLICATION_JSON)
    public Response reconnect() {
        logger.info("Received REST reconnect command");
        RemoteStatus status = callHomeTask.reconnect();
        logger.info("Result for reconnect: {}", status.name());
        String json = jsonStatus("reconnect", callHomeTask);
        return Response.ok(json, MediaType.APPLICATION_JSON_TYPE).build();
    }

    //Opt the customer out
    @GET
    @Produces(MediaType.APPLICATION_JSON)
    @Path("/optout")
    public Response optout() {
        logger.info(">>> optout set to true");
        logger.info("Received REST optout command");
        RemoteStatus status = callHomeTask.optout();
        logger.info("Result for optout: {}", status.name());
        String json = jsonStatus("optout", callHomeTask);
        return Response.ok(json, MediaType.APPLICATION_JSON_TYPE).build();
    }

    @GET
    @Path("/status")
    @Produces(MediaType.APPLICATION_JSON)
    public Response connectionStatus() {
        logger.info("REST request for connection status");
        RemoteStatus status = callHomeTask.connectionStatus();
        logger.info("Result for status: {}", status);
        String json = jsonStatus("isconnected", callHomeTask);
        return Response.ok(json, MediaType.APPLICATION_JSON_TYPE).build();
    }

    public static String jsonStatus(String operation, CallHomeTask callHomeTask) {
        RemoteStatus status = callHomeTask.connectionStatus();
        logger.info("Remote connection status: {}", status.name());
        StringBuilder sb = new StringBuilder();
        sb.append("{");
        sb.append("\"operation\":\"").append(operation).append("\",");
        sb.append("\"connection\":\"").append(status.name()).append("\"" );
        sb.append("}");
        return sb.toString();
    }

    @Override
    public String toString() {
        return "UsageInfo is " + callHomeTask.connectionStatus().name();
    }

}
