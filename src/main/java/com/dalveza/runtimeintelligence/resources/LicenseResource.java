/*
 * JAX-RS endpoints under /usageinfo/license that accept JSON license requests and pass them to the
 * license event handler obtained from CallHomeTask. Each endpoint gets back an RUIResult and a
 * list of RUIKeyData, and hands both to licenseResponse. licenseResponse returns license JSON with
 * status 200 only when call-home transmission is enabled and the result is OK. In every other case
 * it returns the unknown-license JSON with status 503. Only the set and check endpoints pass their
 * list to the handler; the others always pass an empty list.
 */
package com.dalveza.runtimeintelligence.resources;

import com.dalveza.runtimeintelligence.CallHome.CallHomeConnection;
import com.dalveza.runtimeintelligence.CallHome.CallHomeTask;
import com.dalveza.runtimeintelligence.CallHome.MiteraLicense;
import com.dalveza.runtimeintelligence.api.ClientBasedLicense;
import com.dalveza.runtimeintelligence.api.ServerLicense;
import com.mitera.rui.sdk.RUIKeyData;
import com.mitera.rui.sdk.RUIResult;

import java.util.ArrayList;
import java.util.List;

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
 * Resource class for REST messages that communicate license information between
 * client applications and the license service.
 */
@Path("/usageinfo/license")
@Consumes(MediaType.APPLICATION_JSON)
public class LicenseResource {
    private final static Logger logger = LoggerFactory.getLogger(LicenseResource.class);

    private final CallHomeTask callHomeTask;

    public LicenseResource(CallHomeTask callHomeTask) {
        this.callHomeTask = callHomeTask;
    }

    @POST
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces(MediaType.APPLICATION_JSON)
    @Path("/setclientbasedlicense")
    public Response setLicenseData(@Valid ClientBasedLicense license) {
        logger.debug(">>> Set License Data posted\n    {}", license.toString());

        // The client-based call receives no key-data list, so a successful reply carries a license
        // built from an empty list.
        RUIResult ruiResult = callHomeTask.getCallHomeLicenseEvents().clientBasedLicense(license);
        List<RUIKeyData> licenseArray = new ArrayList<>();
        return licenseResponse(ruiResult, licenseArray);
    }

    @POST
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces(MediaType.APPLICATION_JSON)
    @Path("/setlicensekey")
    public Response setLicenseKey(@Valid ServerLicense license) {
        logger.debug(">>> Set License Key posted\n    {}", license.toString());

        List<RUIKeyData> licenseArray = new ArrayList<>();
        // The list is created before the call and passed in for the handler to fill. It is then
        // handed to licenseResponse, which uses it for the success reply.
        RUIResult ruiResult = callHomeTask.getCallHomeLicenseEvents().setLicenseKey(license.getLicensekey(), licenseArray);
        return licenseResponse(ruiResult, licenseArray);
    }

    @POST
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces(MediaType.APPLICATION_JSON)
    @Path("/checklicensekey")
    public Response checkLicenseKey(@Valid ServerLicense license) {
        logger.debug(">>> Check License Key posted\n    {}", license.toString());

        List<RUIKeyData> licenseArray = new ArrayList<>();
        RUIResult ruiResult = callHomeTask.getCallHomeLicenseEvents().checkLicenseKey(license.getLicensekey(), licenseArray);
        return licenseResponse(ruiResult, licenseArray);
    }

    @POST
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces(MediaType.APPLICATION_JSON)
    @Path("/deletelicensekey")
    public Response deleteLicenseKey(@Valid ServerLicense license) {
        // Logged at info level, unlike the debug logging used by the other license endpoints.
        logger.info(">>> Delete License Key posted\n    {}", license.toString());

        // Deletion returns no key data, so a successful reply is built from an empty license list.
        RUIResult ruiResult = callHomeTask.getCallHomeLicenseEvents().deleteLicenseKey(license.getLicensekey());
        List<RUIKeyData> licenseArray = new ArrayList<>();
        return licenseResponse(ruiResult, licenseArray);
    }

    /**
     * The json response for all license calls is always the same, so it's with
     * this common method.
     * @param result result of the license operation
     * @param licenseArray license key data to report on success
     * @return 200 response if transmitting is enabled and the result is OK, 503 otherwise.
     */
    private Response licenseResponse(RUIResult result, List<RUIKeyData> licenseArray) {
        CallHomeConnection callHomeConnection = callHomeTask.getCallHomeConnection();
        String json;
        // Both conditions must hold. For example, an OK result while transmission is disabled
        // still takes the else branch and returns 503 with the unknown license.
        if(callHomeConnection.isTransmitEnable() && result == RUIResult.OK) {
            json = new MiteraLicense(licenseArray).toJSON();
            return Response.ok(json, MediaType.APPLICATION_JSON_TYPE).build();
        } else {
            json = MiteraLicense.unknown().toJSON();
            return Response.status(Response.Status.SERVICE_UNAVAILABLE)
                    .entity(json)
                    .type(MediaType.APPLICATION_JSON_TYPE)
                    .build();
        }
    }


}
