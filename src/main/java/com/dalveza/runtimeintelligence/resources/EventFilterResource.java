package com.dalveza.runtimeintelligence.resources;

import com.dalveza.runtimeintelligence.CallHome.CallHomeTask;
import com.dalveza.runtimeintelligence.RTIJavaAppConfiguration;
import com.dalveza.runtimeintelligence.api.EventFilter;
import com.dalveza.runtimeintelligence.api.FileName;

import javax.ws.rs.Consumes;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Path("/usageinfo/filterlist")
public class EventFilterResource {

    private static final Logger logger = LoggerFactory.getLogger(EventFilterResource.class);
    private final CallHomeTask callHomeTask;
    /**
     * Last filter set through this resource; only read for the "old eventfilter" log lines.
     */
    private EventFilter currentEventfilter;
    private final RTIJavaAppConfiguration configuration;

    // Constructor
    public EventFilterResource(RTIJavaAppConfiguration configuration, CallHomeTask callHomeTask) {
        this.callHomeTask = callHomeTask;
        // callHomeTask must already hold a filter: the set and write calls call toString() on this
        // value.
        currentEventfilter = callHomeTask.getEventFilter();
        this.configuration = configuration;
    }

    // SetEventfilter REST call.
    // Send to CallHome and save a reference to the eventfilter in use.
    // Doesn't save to file.
    // Always returns 200.
    @POST
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces(MediaType.APPLICATION_JSON)
    @Path("/set")
    public Response setEventfilter(EventFilter newEventfilter) {
        logger.info(">>> Set Eventfilter without updating eventfilter file");
        logger.info("    Old eventfilter:");
        logger.info("    {}", currentEventfilter.toString());
        // Takes effect in callHomeTask at once; nothing is written to the filter file.
        callHomeTask.setEventFilter(newEventfilter);
        currentEventfilter = newEventfilter;
        logger.info("    New eventfilter:");
        logger.info("    {}",callHomeTask.getEventFilter().toString());
        return responseFromBoolean(true,
                "Set eventfilter",
                "");  // Always true, never return an error message.
    }

    // ReadEventfilter REST call.
    // Read the eventfilter file and pass it to CallHomeTask if the read succeeded.
    // If file read fails, eventfilter is not changed.
    // If eventfilter is loaded, set it without writing to file.
    @POST
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces(MediaType.APPLICATION_JSON)
    @Path("/read")
    public Response readEventfilter(FileName fileName) {
        String eventfilterFilename = fileName.getFileName();
        logger.info(">>> Read eventfilter from file {}",eventfilterFilename);
        // Reads into a fresh object so a failed read leaves the active filter untouched.
        EventFilter newEventfilter = new EventFilter();
        boolean status = newEventfilter.read(eventfilterFilename);
        String messageIfErrorOccurs = "Unable to read eventfilter file";
        // On failure only the log says why; the 500 response carries no body.
        if (!status) {
            logger.info("    Old eventfilter (retained):");
            logger.info("    {}",callHomeTask.getEventFilter().toString());
        } else {
            logger.info("    New eventfilter:");
            logger.info("    {}",newEventfilter.toString());
            callHomeTask.setEventFilter(newEventfilter);
            currentEventfilter = newEventfilter;
        }
        return responseFromBoolean(status,
                "Read eventfilter",
                messageIfErrorOccurs);
    }

    // WriteEventfilter REST call.
    // Replace eventfilter in CallHomeTask and overwrite contents of eventfilter file with new list.
    // File name comes from configuration.
    @POST
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces(MediaType.APPLICATION_JSON)
    @Path("/write")
    public Response writeEventfilter(EventFilter newEventfilter) {
        logger.info(">>> Write Eventfilter file and replace active eventfilter.");
        logger.info("    Old eventfilter:");
        logger.info("    {}", currentEventfilter.toString());
        // The filter goes live before the file write, so a failed write returns 500 while the new
        // filter stays active for this session.
        callHomeTask.setEventFilter(newEventfilter);
        currentEventfilter = newEventfilter;
        logger.info("    New eventfilter:");
        logger.info("    {}",callHomeTask.getEventFilter().toString());
        // Always writes to the configured file name, unlike /read, which takes the name from the
        // request.
        boolean status = newEventfilter.write(configuration.getEventFilterFilename());
        String messageIfErrorOccurs = "Eventfilter not written; list in effect for the current session only.";
        return responseFromBoolean(status,
                "Set eventfilter",
                messageIfErrorOccurs);
    }

    // Construct a HTTP Response based on a boolean success status.
    // Return 200 if success is true, 500 otherwise.
    private Response responseFromBoolean(boolean success, String operation, String errorMessage) {
        // Only a status is sent; neither branch attaches a body.
        if (success) {
            logger.info(">>> {} operation was successful", operation);
            return Response.status(Response.Status.OK).build();   // return 200
        } else {
            logger.error(">>> {} operation was not successful", operation);
            logger.error(errorMessage);
            return Response.status(Response.Status.INTERNAL_SERVER_ERROR).build();   // 500: Internal Server Error
        }
    }
}
