/*
 * Wraps a single file name taken from JSON, requires it to be non-null and non-empty, and passes
 * it to ValidationUtilities.validateFilename, whose false result Dropwizard reports as a
 * validation message.
 */
package com.dalveza.runtimeintelligence.api;

import com.dalveza.runtimeintelligence.Utilities.ValidationUtilities;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;

import io.dropwizard.validation.ValidationMethod;

import javax.validation.constraints.NotNull;
import javax.validation.constraints.Size;

public class FileName {
    @NotNull
    @Size(min = 1)
    private String fileName;

    @JsonProperty("fileName")
    public String getFileName() {
        return fileName;
    }

    public FileName() {
    }

    public FileName(String fileName) {
        this.fileName = fileName;
    }

    @ValidationMethod(message = "file name must refer to an existing file")
    @JsonIgnore
    public boolean isValidFilename() {
        return ValidationUtilities.validateFilename(fileName);
    }

}
