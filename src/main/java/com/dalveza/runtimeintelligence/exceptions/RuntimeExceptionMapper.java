/*
 * Registered as a JAX-RS provider to turn uncaught RuntimeExceptions into HTTP responses and log
 * them. A WebApplicationException keeps the status of its own response: 401, 404 and 405 are
 * rebuilt from the matching Status constant, and any other code is passed through. All responses
 * from that path carry a JSON media type and no body. IllegalArgumentException and every other
 * RuntimeException produce a plain 500.
 */
package com.dalveza.runtimeintelligence.exceptions;

import javax.ws.rs.WebApplicationException;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;
import javax.ws.rs.ext.ExceptionMapper;
import javax.ws.rs.ext.Provider;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Convert RuntimeExceptions to HTTP response codes
 **/

@Provider
public class RuntimeExceptionMapper implements ExceptionMapper<RuntimeException> {

    private static final Logger logger = LoggerFactory.getLogger(RuntimeExceptionMapper.class);

    @Override
    public Response toResponse(RuntimeException runtime) {
        // Built before the type checks so both the IllegalArgumentException path and the fallback
        // return the same 500 response.
        Response defaultResponse = Response.serverError().build();
        if (runtime instanceof IllegalArgumentException)
            return handleIllegalArgumentException(runtime, defaultResponse);
        if (runtime instanceof WebApplicationException)
            return handleWebApplicationException(runtime, defaultResponse);
        logger.error("Runtime error in REST transaction: {}", runtime.getMessage());
        return defaultResponse;
    }

    private Response handleWebApplicationException(RuntimeException exception, Response defaultResponse) {
        WebApplicationException webAppException = (WebApplicationException) exception;
        // The status comes from the exception's own response. A NotFoundException carries 404 and
        // maps to NOT_FOUND, while a 400 reaches the default branch and is returned as 400.
        int httpErrorCode = webAppException.getResponse().getStatus();
        logger.error("WebApplicationException in REST transaction: {}", exception.getMessage());
        switch (httpErrorCode) {
            case 401:
                logger.error("    Unauthorized/unauthenticated transaction");
                return buildResponse(Response.Status.UNAUTHORIZED);
            case 404:
                logger.error("    Resource not found");
                return buildResponse(Response.Status.NOT_FOUND);
            case 405:
                logger.error("    Method not allowed");
                return buildResponse(Response.Status.METHOD_NOT_ALLOWED);
            default:
                logger.error("    Bad request (uncategorized)");
                // Passes the original code through unchanged, whatever its range, with a JSON
                // content type and an empty body.
                return Response.status(httpErrorCode).type(MediaType.APPLICATION_JSON_TYPE).build();
        }
    }

    private Response handleIllegalArgumentException(RuntimeException exception, Response defaultResponse) {
        logger.error("IllegalArgumentException in REST transaction: {}", exception.getMessage());
        // Maps an IllegalArgumentException to 500, not to a 4xx client error.
        return defaultResponse;
    }

    private Response buildResponse(Response.Status status) {
        return Response.status(status).type(MediaType.APPLICATION_JSON_TYPE).build();
    }
}
