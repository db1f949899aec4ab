/*
 * Accepts POSTs at /usageinfo/rtiexception, logs each one and replies 200 with an empty body,
 * keeping the CallHomeTask passed at construction in a final field.
 */
package com.dalveza.runtimeintelligence.resources;

import com.dalveza.runtimeintelligence.CallHome.CallHomeTask;

import javax.ws.rs.Consumes;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Path("/usageinfo/rtiexception")
@Consumes(MediaType.APPLICATION_JSON)
public class ExceptionResource {

    private static final Logger logger = LoggerFactory.getLogger(ExceptionResource.class);
    private final CallHomeTask callHomeTask;

    public ExceptionResource(CallHomeTask callHomeTask) {
        this.callHomeTask = callHomeTask;
    }

    /**
     * Has no parameter, so any JSON body sent is ignored and every call gets the same 200
     * response.
     */
    @POST
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces(MediaType.APPLICATION_JSON)
    public Response postEvent() {
        logger.info(">>> Exception posted");
        return Response.status(Response.Status.OK).build();
    }
}
