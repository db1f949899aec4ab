/*
 * Accepts a JSON reach-out message at POST /usageinfo/reachout/send. It gives the message's string
 * form to the ReachOut handler and its text to the task's saveMessage, then echoes the message
 * back as JSON with status 200.
 */
package com.dalveza.runtimeintelligence.resources;

import com.dalveza.runtimeintelligence.ReachOut.ReachOutTask;
import com.dalveza.runtimeintelligence.api.Message;

import javax.validation.Valid;
import javax.ws.rs.Consumes;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Path("/usageinfo/reachout")
@Consumes(MediaType.APPLICATION_JSON)
public class MessageResource {
    private final static Logger logger = LoggerFactory.getLogger(MessageResource.class);

    private final ReachOutTask reachOutTask;

    public MessageResource(ReachOutTask reachOutTask) {
        this.reachOutTask = reachOutTask;
    }

    @POST
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces(MediaType.APPLICATION_JSON)
    @Path("/send")
    public Response sendMessage(@Valid Message message) {
        logger.debug(">>> Send reachout message\n    {}", message.toString());
        // The handler receives the whole toString output, while saveMessage receives only
        // getMessage. Neither call returns anything that affects the reply.
        reachOutTask.getReachOutHandler().addMessage(message.toString());
        reachOutTask.saveMessage(message.getMessage());

        return Response.ok(message.toJSON(), MediaType.APPLICATION_JSON_TYPE).build();
    }
}
