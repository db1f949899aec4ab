package com.dalveza.runtimeintelligence.api;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.google.gson.Gson;

import javax.validation.constraints.NotNull;
import javax.validation.constraints.Size;

/**
 * Message
 *
 * Purpose:
 *      Represents the text of a ReachOut message
 *      posted to /usageinfo/reachout/send.
 */
public class Message implements RTIMessageIF
{
    @JsonProperty
    public String getMessage() {
        return message;
    }
    @NotNull
    @Size(min = 1)
    private String message;

    public Message()
    {
        // Necessary for JSON
    }

    /**
     * Converts to string representation: message name followed by JSON
     * @return string representation
     */
    @Override
    public String toString()
    {
        // The output is the fixed name, a space, then Gson JSON, e.g. Message {"message":"hi"}.
        return messageName() + " " + toJSON();
    }

    /**
     * Converts to JSON representation
     *
     * @return  JSON representation
     */
    public String toJSON()
    {
        Gson gson = new Gson();
        return gson.toJson( this );
    }

    /**
     * @return message name of this class
     */
    @Override
    public String messageName() {
        return "Message";
    }
}
