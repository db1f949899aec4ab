/*
 * POST endpoints under /usageinfo that accept the various track-event JSON bodies and queue each
 * one on the OutboundMessageManager taken from CallHomeTask. Every endpoint logs the event, calls
 * produce, and returns whatever ResponseUtilities.responseStatus builds from the task. The reply
 * therefore does not wait for the event to leave the queue. Several methods share the name
 * postEvent or postEventExpanded; JAX-RS tells them apart by path, and Java by parameter type.
 */
package com.dalveza.runtimeintelligence.resources;

import com.dalveza.runtimeintelligence.CallHome.CallHomeTask;
import com.dalveza.runtimeintelligence.Utilities.ResponseUtilities;
import com.dalveza.runtimeintelligence.api.TrackEvent;
import com.dalveza.runtimeintelligence.api.TrackEventList;
import com.dalveza.runtimeintelligence.api.TrackEventListExpanded;
import com.dalveza.runtimeintelligence.api.TrackEventNumeric;
import com.dalveza.runtimeintelligence.api.TrackEventText;
import com.dalveza.runtimeintelligence.api.TrackEventTextExpanded;
import com.dalveza.runtimeintelligence.db.OutboundMessageManager;

import javax.validation.Valid;
import javax.ws.rs.Consumes;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Resource class for REST messages that communicate interesting
 * application events.
 */
@Path("/usageinfo")
@Consumes(MediaType.APPLICATION_JSON)
public class TrackEventResource {
    private final static Logger logger = LoggerFactory.getLogger(TrackEventResource.class);
    private CallHomeTask callHomeTask;
    /**
     * Looked up once in the constructor, so every request queues onto the manager the task
     * returned at construction time.
     */
    private OutboundMessageManager outboundMessageManager;

    public TrackEventResource(CallHomeTask callHomeTask) {
        this.callHomeTask = callHomeTask;
        // callHomeTask must not be null, because its manager is fetched right away.
        this.outboundMessageManager = this.callHomeTask.getOutboundMessageManager();
    }

    /**
     * Queues the posted event for transmission.
     *
     * @param trackEvent: {"ts":"1489016599861","area":"task","category":"create","app":"AssetManagement","timing":5}
     * @return a response built from the current connection status
     */
    @POST
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces(MediaType.APPLICATION_JSON)
    @Path("/trackevent")
    public Response postEvent(@Valid TrackEvent trackEvent) {
        logger.debug(">>> Trackevent posted\n    {}", trackEvent.toString());
        // produce only appends to the shared queue under its lock and notifies waiters. Taking the
        // event off the queue is left to whichever thread calls consume.
        outboundMessageManager.produce(trackEvent);
        return ResponseUtilities.responseStatus(callHomeTask);
    }

    @POST
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces(MediaType.APPLICATION_JSON)
    @Path("/trackeventcustomtext")
    public Response postEvent(@Valid TrackEventText trackEventText) {
        logger.debug(">>> Trackeventtext posted\n    {}", trackEventText.toString());
        outboundMessageManager.produce(trackEventText);
        return ResponseUtilities.responseStatus(callHomeTask);
    }

    @POST
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces(MediaType.APPLICATION_JSON)
    @Path("/trackeventcustomtextexpanded")
    public Response postEventExpanded(@Valid TrackEventTextExpanded trackEventTextExpanded) {
        // The expanded types have their own paths, but each is queued as is, the same way as the
        // basic events.
        logger.debug(">>> Trackeventtextexpanded posted\n    {}", trackEventTextExpanded.toString());
        outboundMessageManager.produce(trackEventTextExpanded);
        return ResponseUtilities.responseStatus(callHomeTask);
    }

    @POST
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces(MediaType.APPLICATION_JSON)
    @Path("/trackeventnumeric")
    public Response postEvent(@Valid TrackEventNumeric trackEventNumeric) {
        logger.debug(">>> Trackeventnumeric posted\n    {}", trackEventNumeric.toString());
        outboundMessageManager.produce(trackEventNumeric);
        return ResponseUtilities.responseStatus(callHomeTask);
    }

    @POST
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces(MediaType.APPLICATION_JSON)
    @Path("/trackeventcustomlist")
    public Response postEvent(@Valid TrackEventList trackEventList) {
        logger.debug(">>> Trackeventlist posted\n    {}", trackEventList.toString());
        outboundMessageManager.produce(trackEventList);
        return ResponseUtilities.responseStatus(callHomeTask);
    }

    @POST
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces(MediaType.APPLICATION_JSON)
    @Path("/trackeventcustomlistexpanded")
    public Response postEventExpanded(@Valid TrackEventListExpanded trackEventList) {
        // The log label reads "Trackeventlist" for both list endpoints, so the log line alone does
        // not show which of the two was posted.
        logger.debug(">>> Trackeventlist posted\n    {}", trackEventList.toString());
        outboundMessageManager.produce(trackEventList);
        return ResponseUtilities.responseStatus(callHomeTask);
    }


}
