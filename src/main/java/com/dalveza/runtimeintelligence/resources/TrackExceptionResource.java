package com.dalveza.runtimeintelligence.resources;

import com.dalveza.runtimeintelligence.CallHome.CallHomeTask;
import com.dalveza.runtimeintelligence.Utilities.ResponseUtilities;
import com.dalveza.runtimeintelligence.api.TrackException;
import com.dalveza.runtimeintelligence.db.OutboundMessageManager;

import javax.validation.Valid;
import javax.validation.constraints.NotNull;
import javax.ws.rs.Consumes;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Resource class for REST messages that communicate application exceptions.
 */
@Path("/usageinfo")
@Consumes(MediaType.APPLICATION_JSON)
public class TrackExceptionResource {
    private final static Logger logger = LoggerFactory.getLogger(TrackExceptionResource.class);
    private final CallHomeTask callHomeTask;
    private OutboundMessageManager outboundMessageManager;

    public TrackExceptionResource(@NotNull CallHomeTask callHomeTask) {
        this.callHomeTask = callHomeTask;
        // A null callHomeTask fails right here, whatever @NotNull declares.
        this.outboundMessageManager = this.callHomeTask.getOutboundMessageManager();
    }

    /**
     * Queues the posted exception event for transmission.
     * @param event the exception event
     * @return a response built from the current connection status
     */
    @POST
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces(MediaType.APPLICATION_JSON)
    @Path("/exception")
    public Response postExceptionEvent(@Valid TrackException event) {
        // Handled exactly like /exceptionstacktrace; both queue the same TrackException type.
        logger.debug(">>> TrackException posted\n    {}", event.toString());
        outboundMessageManager.produce(event);
        return ResponseUtilities.responseStatus(callHomeTask);
    }

    /**
     * Queues the posted exception event for transmission.
     * @param event the exception event
     * @return a response built from the current connection status
     */
    @POST
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces(MediaType.APPLICATION_JSON)
    @Path("/exceptionstacktrace")
    public Response postExceptionEventWithStackTrace(@Valid TrackException event) {
        // Same as /exception: any stack trace must already be part of the posted event; none is
        // added here.
        logger.debug(">>> TrackException posted\n    {}", event.toString());
        outboundMessageManager.produce(event);
        return ResponseUtilities.responseStatus(callHomeTask);
    }
}
