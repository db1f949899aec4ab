package com.dalveza.runtimeintelligence.api;

import com.dalveza.runtimeintelligence.Utilities.ValidationUtilities;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.google.gson.Gson;

import io.dropwizard.validation.ValidationMethod;

import javax.validation.constraints.NotNull;
import javax.validation.constraints.Size;

/*

Type:    ServerLicense
Purpose: To describe the data sent to the server for ServerLicense
         messages.

Constructors:
            ServerLicense(String productname,
                            String licensekey,
                            String licensetype,
                            String licenseduration,
                            String licensedateassigned)

Member Functions:
    getProductname
    getLicensekey
    getLicensetype
    getLicenseduration
    getLicensedateassigned
*/

public class ServerLicense implements RTIMessageIF
{
    /**
     * Each field name matches its JSON property name, so the Jackson getters and Gson's
     * field-based toJSON give the same keys. Renaming a field changes only the Gson output.
     */
    @JsonProperty("productname")
    public String getProductname()
    {
        return productname;
    }
    /**
     * Every field is required: null or an empty string fails these constraints.
     */
    @NotNull
    @Size(min = 1)
    private String productname;

    @JsonProperty("licensekey")
    public String getLicensekey()
    {
        return licensekey;
    }
    @NotNull
    @Size(min = 1)
    private String licensekey;

    @JsonProperty("licensetype")
    public String getLicensetype()
    {
        return licensetype;
    }
    @NotNull
    @Size(min = 1)
    private String licensetype;

    @JsonProperty("licenseduration")
    public String getLicenseduration() {
        return licenseduration;
    }
    @NotNull
    @Size(min = 1)
    private String licenseduration;

    @JsonProperty("licensedateassigned")
    public String getLicensedateassigned() { return licensedateassigned; }
    @NotNull
    @Size(min = 1)
    private String licensedateassigned;

    /**
     * All fields stay null until the deserializer fills them.
     */
    public ServerLicense()
    {
        // Default constructor
        // Needed by the Jackson deserializer
    }

    public ServerLicense( String productname,
                            String licensekey,
                            String licensetype,
                            String licenseduration,
                            String licensedateassigned)
    {
        this.productname = productname;
        this.licensekey = licensekey;
        this.licensetype = licensetype;
        this.licenseduration = licenseduration;
        this.licensedateassigned = licensedateassigned;
    }

    /**
     * Each isValid method throws IllegalArgumentException with the same text instead of returning
     * false. The annotation message is therefore reached only through the exception.
     */
    @ValidationMethod(message="product name must be <= 128 alphanumeric, hyphen, or underscore characters")
    @JsonIgnore
    public boolean isValidProductname()
    {
        if (!ValidationUtilities.validateString("product name", productname))
            throw new IllegalArgumentException("product name must be <= 128 alphanumeric, hyphen, or underscore characters");

        return true;
    }

    /**
     * The required form is six groups of four alphanumerics joined by '-', for example a
     * 29-character key like "ABCD-1234-EFGH-5678-IJKL-9012".
     */
    @ValidationMethod(message="license key must be six alphanumeric groups of four separated by '-'")
    @JsonIgnore
    public boolean isValidLicenseKey()
    {
        if( !ValidationUtilities.validateProductKey(licensekey))
            throw new IllegalArgumentException("license key must be six alphanumeric groups of four separated by '-'");

        return true;
    }


    @ValidationMethod(message="license type must be permanent, evaluation, or expired")
    @JsonIgnore
    public boolean isValidLicensetype()
    {

        if (!ValidationUtilities.validateLicenseType(licensetype))
            throw new IllegalArgumentException("license type must be permanent, evaluation, or expired");

        return true;
    }

    @ValidationMethod(message="license duration must be 30, 60, or forever")
    @JsonIgnore
    public boolean isValidLicenseduration()
    {
        if (!ValidationUtilities.validateLicenseDuration(licenseduration))
            throw new IllegalArgumentException("license duration must be 30, 60, or forever");

        return true;
    }

    @ValidationMethod(message="license date assigned must be >1990, <2100, have month<12, and day<31.")
    @JsonIgnore
    public boolean isValidLicensedateassigned()
    {
        if (!ValidationUtilities.validateDate( licensedateassigned))
            throw new IllegalArgumentException("license date assigned must be >1990, <2100, have month<12, and day<31.");

        return true;
    }



    /*
     * calculateLicenseDuration
     *
     * This method will translate given number of days to license duration based
     * on rules specified.
     *
     * @param int days - number of days "remaining" in license
     * @return String - returns the number of days for 1-60, "forever" above 60, otherwise "0"
     */
    private String calculateLicenseDuration( int days )
    {
        // Examples: 45 gives "45", 60 gives "60", 61 gives "forever", and 0 or -3 gives "0". The
        // 60-day split matches deduceLicenseType.
        if( days > 0 && days <= 60)
        {
            return Integer.toString(days);
        }
        else if( days > 60 )
            return "forever";
        else
            return "0";
    }

    /*
     * deduceLicenseType
     *
     * This method will determine license type based
     * on rules specified. The rule is given as:
     * permanent: 61-infinite days remaining
     * evaluation: 1-60 days remaining
     * expired: 0 days or negative days remaining
     *
     * @param int daysRemaining - int number of days remaining on given permissions
     * @return String - returns permanent, evaluation, or expired
     */
    private String deduceLicenseType( int daysRemaining )
    {
        // Examples: 60 gives evaluation, 61 gives permanent, and 0 or any negative value gives
        // expired.
        if( daysRemaining > 0 && daysRemaining <= 60 )
            return "evaluation";
        else if( daysRemaining > 60 )
            return "permanent";
        else
            return "expired";
    }

    /**
     * Converts to JSON representation
     *
     * @return  JSON representation
     */
    public String toJSON()
    {
        // Gson reads the fields directly and ignores the Jackson annotations. Null fields are left
        // out of the output.
        Gson gson = new Gson();
        return gson.toJson( this );
    }

    @Override
    public String messageName() {
        // This is a literal, not one of the RTIMessageIF constants.
        return "ServerLicense";
    }

    @Override
    public String toString()
    {
        return messageName() + " " + toJSON();
    }


}
