package com.dalveza.runtimeintelligence.resources;

import com.dalveza.runtimeintelligence.CallHome.CallHomeConnection;
import com.dalveza.runtimeintelligence.CallHome.CallHomeLicenseEvents;
import com.dalveza.runtimeintelligence.CallHome.CallHomeTask;
import com.dalveza.runtimeintelligence.CallHome.MiteraLicense;
import com.dalveza.runtimeintelligence.api.CheckLicense;
import com.dalveza.runtimeintelligence.api.ClientBasedLicense;
import com.dalveza.runtimeintelligence.api.DeleteLicense;
import com.dalveza.runtimeintelligence.api.SetLicense;
import com.mitera.rui.sdk.RUIKeyData;
import com.mitera.rui.sdk.RUIResult;

import java.util.ArrayList;
import java.util.List;

import javax.ws.rs.Consumes;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Path("/usageinfo/rtilicense")
@Consumes(MediaType.APPLICATION_JSON)
public class LicenseResource {

    private static final Logger logger = LoggerFactory.getLogger(LicenseResource.class);
    private final CallHomeTask callHomeTask;
    private final CallHomeLicenseEvents callHomeLicenseEvents;


    public LicenseResource(CallHomeTask callHomeTask) {
        this.callHomeTask = callHomeTask;
        this.callHomeLicenseEvents = callHomeTask.getCallHomeLicenseEvents();
    }

    @POST
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces(MediaType.APPLICATION_JSON)
    @Path("/setclientbasedlicense")
    public Response setLicenseData(ClientBasedLicense license) {
        logger.info(">>> Set License Data posted\n    {}", license.toString());
        RUIResult ruiResult = callHomeLicenseEvents.clientBasedLicense(license);
        List<RUIKeyData> licenseArray = new ArrayList<RUIKeyData>();
        return licenseResponse(ruiResult, licenseArray);
    }

    @POST
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces(MediaType.APPLICATION_JSON)
    @Path("/setlicensekey")
    public Response setLicenseKey(SetLicense license) {
        logger.info(">>> Set License Key posted\n    {}", license.toString());
        List<RUIKeyData> licenseArray = new ArrayList<RUIKeyData>();
        RUIResult ruiResult = callHomeLicenseEvents.setLicenseKey(license.getLicensekey(), licenseArray);
        return licenseResponse(ruiResult, licenseArray);
    }

    @POST
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces(MediaType.APPLICATION_JSON)
    @Path("/checklicensekey")
    public Response checkLicenseKey(CheckLicense license) {
        logger.info(">>> Check License Key posted\n    {}", license.toString());
        List<RUIKeyData> licenseArray = new ArrayList<RUIKeyData>();
        RUIResult ruiResult = callHomeLicenseEvents.checkLicenseKey(license.getLicensekey(), licenseArray);
        return licenseResponse(ruiResult, licenseArray);
    }

    @POST
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces(MediaType.APPLICATION_JSON)
    @Path("/deletelicensekey")
    public Response deleteLicenseKey(DeleteLicense license) {
        logger.info(">>> Delete License Key posted\n    {}", license.toString());
        RUIResult ruiResult = callHomeLicenseEvents.deleteLicenseKey(license.getLicensekey());
        List<RUIKeyData> licenseArray = new ArrayList<RUIKeyData>();
        return licenseResponse(ruiResult, licenseArray);
    }

    // This format returns the RUIResult from the operation in the HTTP response.
    private Response licenseResponse(RUIResult result, List<RUIKeyData> licenseArray) {
        CallHomeConnection callHomeConnection = callHomeTask.getCallHomeConnection();
        // Only return licence results if connection is enabled AND RUIResult is OK.
        // Return error if they're not OK.
        if (callHomeConnection.isTransmitEnable() && result == RUIResult.OK) {   // 200: OK
            String json = new MiteraLicense(licenseArray).toJSON();
            return Response.ok(json, MediaType.APPLICATION_JSON_TYPE).build();
        } else {
            String json = MiteraLicense.unknown().toJSON();
            return Response.status(Response.Status.SERVICE_UNAVAILABLE)
                    .entity(json)
                    .type(MediaType.APPLICATION_JSON_TYPE)
                    .build();
        }
    }
}
