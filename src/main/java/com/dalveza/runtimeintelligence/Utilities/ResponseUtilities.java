package com.dalveza.runtimeintelligence.Utilities;

import com.dalveza.runtimeintelligence.CallHome.CallHomeTask;

import javax.validation.constraints.NotNull;
import javax.ws.rs.core.Response;

public class ResponseUtilities {
    /**
     * Asks the given task for its connectionStatus(), which indicates whether or not
     * data is currently post-able, and translates that status into an HTTP Response.
     *
     * @param task The instance to be asked for its status.
     * @return The response that expresses the status.
     */
    public static Response responseStatus(@NotNull CallHomeTask task) {
        // @NotNull is not enforced by this method, so a null task is answered as unavailable.
        if (task == null)
            return Response.status(Response.Status.SERVICE_UNAVAILABLE).build();

        switch (task.connectionStatus()) {
            case ONLINE:
            // BLOCKED answers OK just like ONLINE; every other status gives 503.
            case BLOCKED:
                return Response.status(Response.Status.OK).build();
            default:
                return Response.status(Response.Status.SERVICE_UNAVAILABLE).build();
        }
    }
}
