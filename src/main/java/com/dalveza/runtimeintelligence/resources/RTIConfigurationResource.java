/*
 * GET endpoints under /usageinfo/configuration that report the configuration and drive the
 * call-home connection. showConfiguration returns a serializable view of the configuration.
 * disconnect, reconnect, optout and oktooptout ask CallHomeTask to act, while status only reads
 * the state. Every endpoint except showConfiguration replies through jsonStatus, which reads the
 * connection status again after the action and serializes an operation label plus the status name
 * with Gson. Each endpoint logs the status the task returned, but the reply carries the status
 * read afterwards.
 */
package com.dalveza.runtimeintelligence.resources;

import com.dalveza.runtimeintelligence.CallHome.CallHomeTask;
import com.dalveza.runtimeintelligence.CallHome.RemoteStatus;
import com.dalveza.runtimeintelligence.RTIJavaAppConfiguration;
import com.dalveza.runtimeintelligence.api.RTIConfiguration;
import com.google.gson.Gson;

import java.util.Objects;

import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Resource class for REST messages that inquire about the current state
 * of configuration settings.
 */
@Path("/usageinfo/configuration")
@Produces(MediaType.APPLICATION_JSON)
public class RTIConfigurationResource {
    private final static Logger logger = LoggerFactory.getLogger(RTIConfigurationResource.class);

    private final CallHomeTask callHomeTask;
    private final RTIJavaAppConfiguration configuration;

    public RTIJavaAppConfiguration getConfiguration() { return configuration; }

    /**
     * Gson writes these two fields directly, so the JSON keys are "operation" and "connection",
     * for example {"operation":"disconnect","connection":"OFFLINE"}.
     */
    static class ConfigurationRESTResponse {
        String operation;
        String connection;

        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (!(o instanceof ConfigurationRESTResponse)) return false;
            ConfigurationRESTResponse that = (ConfigurationRESTResponse) o;
            // Both fields are compared with Objects.equals, so two responses whose fields are both
            // null count as equal.
            return Objects.equals(getOperation(), that.getOperation()) &&
                    Objects.equals(getConnection(), that.getConnection());
        }

        public ConfigurationRESTResponse() {}

        public ConfigurationRESTResponse(String operation, String connection) {
            this.operation = operation;
            this.connection = connection;
        }

        String getOperation()   { return operation; }
        String getConnection()  { return connection; }
    }

    public RTIConfigurationResource(RTIJavaAppConfiguration configuration, CallHomeTask callHomeTask) {
        this.configuration = configuration;
        this.callHomeTask = callHomeTask;
    }

    /**
     * @return A serializable POJO summarizing the current client state.
     */
    @GET
    @Produces(MediaType.APPLICATION_JSON)
    public RTIConfiguration showConfiguration()
    {
        logger.info("REST request for configuration information");
        // toString is used only for logging; the returned object is built separately from the same
        // configuration.
        String config = configuration.toString();
        logger.info("Result:\n" + config);
        return new RTIConfiguration(configuration);
    }

    /**
     * Disconnect from the remote and return status
     * @return "disconnect" and the current connection status
     */
    @GET
    @Path("/disconnect")
    @Produces(MediaType.APPLICATION_JSON)
    public Response disconnect() {
        logger.info("Received REST disconnect command");
        // The returned status is only logged. The reply reads the status again through jsonStatus.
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
        // As in disconnect, this status is only logged, and the JSON reports the status read
        // afterwards.
        RemoteStatus status = callHomeTask.reconnect();
        logger.info("Result for reconnect: {}", status.name());

        String json = jsonStatus("reconnect", callHomeTask);
        return Response.ok(json, MediaType.APPLICATION_JSON_TYPE).build();
    }

    /**
     * Opt-out from the remote and return a status code.
     * @return "optout" and the current connection status
     */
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

    /**
     * Opt out of reporting if the configuration asks for it.
     * @return "oktooptout" and the current connection status
     */
    @GET
    @Produces(MediaType.APPLICATION_JSON)
    @Path("/oktooptout")
    public Response okToOptOut() {
        logger.info("Received REST okToOptOut command");
        // Opt-out happens only when the configuration has optout set. In the else branch only
        // connectionStatus is called.
        if(configuration.isOptout()) {
            logger.info("Application will opt out based on configuration.");
            RemoteStatus status = callHomeTask.optout();
            logger.info("Result for okToOptOut command: {}", status);
        } else {
            logger.info("Application will not opt out based on configuration.");
            RemoteStatus status = callHomeTask.connectionStatus();
            logger.info("Result for okToOptOut command: {}", status);
        }

        String json = jsonStatus("oktooptout", callHomeTask);
        return Response.ok(json, MediaType.APPLICATION_JSON_TYPE).build();
    }

    @GET
    @Path("/status")
    @Produces(MediaType.APPLICATION_JSON)
    public Response connectionStatus() {
        logger.info("REST request for connection status");
        RemoteStatus status = callHomeTask.connectionStatus();
        logger.info("Result for status: {}", status);

        // The operation label here is "isconnected", not "status" as the path is named.
        String json = jsonStatus("isconnected", callHomeTask);
        return Response.ok(json, MediaType.APPLICATION_JSON_TYPE).build();
    }

    public static String jsonStatus(String operation, CallHomeTask callHomeTask) {
        // connectionStatus is called twice, once for the log line and once for the reply, so the
        // logged name and the returned name come from separate reads.
        RemoteStatus status = callHomeTask.connectionStatus();
        logger.info("Remote connection status: {}", status.name());
        ConfigurationRESTResponse response = new RTIConfigurationResource.ConfigurationRESTResponse(operation, callHomeTask.connectionStatus().name());
        return new Gson().toJson(response);
    }

    @Override
    public String toString() {
        // Reads the live status on each call, for example "UsageInfo is OFFLINE".
        return "UsageInfo is " + callHomeTask.connectionStatus().name();
    }
}
