package com.dalveza.runtimeintelligence.api;

import com.fasterxml.jackson.annotation.JsonIgnore;

import io.dropwizard.validation.ValidationMethod;

/**
 * License message. Each validator delegates to AbstractServerLicense and is declared again here
 * only to carry the annotations.
 */
public class SetLicense extends AbstractServerLicense implements RTIMessageIF
{
    /**
     * Jackson needs a no-argument constructor to build the object before it fills the fields.
     */
    public SetLicense()
    {
    }

    /**
     *
     * @param productname is the name of the product this server provides license information for
     * @param licensekey is the license key
     * @param licensetype is permanent, evaluation, or expired
     * @param licenseduration is 30, 60, or forever
     * @param licensedateassigned is the date the license was assigned
     */
    public SetLicense(String productname, String licensekey,
                      String licensetype, String licenseduration, String licensedateassigned)
    {
        super(
                productname, licensekey, licensetype,
                licenseduration, licensedateassigned
        );
    }

    @Override
    @ValidationMethod(message = "product name must be <= 128 alphanumeric, hyphen, or underscore characters")
    @JsonIgnore
    // redundant but just to make it plain that this validator is available
    public boolean isValidProductname()
    {
        return super.isValidProductname();
    }


    @Override
    @ValidationMethod(message = "license key must be six alphanumeric groups of four separated by '-'")
    @JsonIgnore
        // redundant but just to make it plain that this validator is available
    public boolean isValidLicenseKey()
    {
        return super.isValidLicenseKey();
    }


    @Override
    @ValidationMethod(message = "license type must be permanent, evaluation, or expired")
    @JsonIgnore
        // redundant but just to make it plain that this validator is available
    public boolean isValidLicensetype()
    {
        return super.isValidLicensetype();
    }

    @Override
    @ValidationMethod(message = "license duration must be 30, 60, or forever")
    @JsonIgnore
        // redundant but just to make it plain that this validator is available
    public boolean isValidLicenseduration()
    {
        return super.isValidLicenseduration();
    }

    @Override
    @ValidationMethod(message = "license date assigned must be >1990, <2100, have month<12, and day<31.")
    @JsonIgnore
        // redundant but just to make it plain that this validator is available
    public boolean isValidLicensedateassigned()
    {
        return super.isValidLicensedateassigned();
    }

    @Override
    public String messageName()
    {
        // A fixed name, which subclasses inherit unchanged.
        return "SetLicense";
    }
}
