package com.mitera.rui.sdk.message;

import com.mitera.rui.sdk.concurrency.ConcurrencyException;
import com.mitera.rui.sdk.config.ConfigFile;
import com.mitera.rui.sdk.config.ConfigManager;
import com.mitera.rui.sdk.core.ReachOutManager;
import com.mitera.rui.sdk.section.SectionUtil;
import com.mitera.rui.sdk.util.DebugLog;
import com.mitera.rui.sdk.util.RecordUtil;
import com.mitera.rui.sdk.util.StringUtil;
import com.mitera.rui.sdk.util.TimeUtil;

import java.util.List;

import org.apache.commons.lang3.mutable.MutableInt;
import org.apache.commons.lang3.mutable.MutableObject;
import org.apache.logging.log4j.Level;
import org.apache.logging.log4j.Logger;

/**
 * Tag and header constants for the request and response text protocol. Every TAG_ value ends in
 * ':' because parseTaggedLine keeps the colon in the tag it returns, and tags are compared against
 * these constants unchanged.
 */
public class MessageUtil {

    public static final String TAG_clientID = "CLIENTID:";                  //send and receive

    public static final String TAG_instruction = "INSTRUCTION:";            //receive
    public static final String TAG_url = "URL:";                            //receive

    public static final String TAG_licenseType = "LICENSETYPE:";            //send and receive
    public static final String TAG_expired = "EXPIRED:";                    //send and receive
    public static final String TAG_activated = "ACTIVATED:";                //receive
    public static final String TAG_blacklisted = "BLACKLISTED:";            //receive
    public static final String TAG_whitelisted = "WHITELISTED:";            //receive
    public static final String TAG_licenseSetID = "LICENSESETID:";          //receive

    public static final String TAG_dimensions = "DIMENSIONS:";              //receive
    public static final String TAG_screenPosition = "SCREENPOSITION:";      //receive
    public static final String TAG_messageContent = "MESSAGECONTENT:";      //receive

    public static final String TAG_count = "COUNT:";                        //send

    public static final String TAG_type = "TYPE:";                          //send

    public static final String TAG_message = "MESSAGE:";                    //receive
    public static final String TAG_status = "STATUS:";                      //receive

    private static final Logger logger = DebugLog.getLogger(MessageUtil.class, Level.INFO);
    private static final String BLANK = "";

    public static final String HEADER_CONTENT_TYPE = "Content-Type";
    public static final String HEADER_CONTENT_TYPE_OCTET_STREAM = "application/octet-stream";
    public static final String HEADER_CONTENT_TYPE_TEXT_PLAIN = "text/plain";
    public static final String HEADER_CONTENT_CLEAR_TEXT = "Content-Cleartext";
    public static final String HEADER_CONTENT_CLEAR_TEXT_TRUE = "true";
    public static final String HEADER_CONTENT_CLEAR_TEXT_FALSE = "false";
    public static final String HEADER_CONNECTION = "Connection";
    public static final String HEADER_CONNECTION_CLOSE = "close";
    public static final String HEADER_SERVER_RUI = "Server: RUI";
    public static final String ADDITIONAL_URL_PATH = "/req1";

    public static final String INVALID_SIGNATURE = "VERIFICATIONERROR";     //receive.

    //responses from server.
    public static final String PING_SUCCESS = "OK";

    public static final String TEST_CONNECTION_SUCCESS = "OK";
    public static final String TEST_CONNECTION_INVALID_ID = "INVALIDPROD";
    public static final String TEST_CONNECTION_URL_MISMATCH = "URLMISMATCH";

    //request types from client.
    public static final String REQUEST_TYPE_SET_KEY = "keyset";
    public static final String REQUEST_TYPE_CHECK_KEY = "keycheck";
    public static final String REQUEST_TYPE_CHECK_MESSAGE = "msgcheck";
    public static final String REQUEST_TYPE_NEW_REG = "newreg";
    public static final String REQUEST_TYPE_PING = "ping";
    public static final String REQUEST_TYPE_SYNC_REQUEST = "sync";
    public static final String REQUEST_TYPE_SYNC_UPLOAD = "upload";
    public static final String REQUEST_TYPE_TEST_CONNECTION = "testconn";

    //instructions from server (sync-request).
    public static final String SYNC_INSTRUCTION_NOLOG = "NOLOG";
    public static final String SYNC_INSTRUCTION_PURGELOG = "PURGELOG";
    public static final String SYNC_INSTRUCTION_UPLOAD = "UPLOAD";

    //Sync upload uses a delimiter to separate log files in the request - buffer.
    public static final String SYNC_UPLOAD_FILE_DELIMITER = "++0--===--0++";
    /**
     * Must equal the length of SYNC_UPLOAD_FILE_DELIMITER, which is 13 characters. It is used only
     * in the payload size estimate in SyncUpload.
     */
    public static final int SYNC_UPLOAD_FILE_DELIMITER_LEN = 13;

    //response from server on successful sync upload.
    public static final String SYNC_UPLOAD_SUCCESS = "OK";

    //size of array for all returned data by server on key queries.
    public static final int LICENSE_ARRAY_SIZE = 5;

    /**
     * Builds a request payload that is common to almost all message requests to the server.
     * @param configManager The Configuration Manager - from which data is extracted for the payload.
     * @param requestType The type of request.
     * @param includePostConfigItems Whether or not payload includes strings that come from the Config.rui
     *                               file received via a call home.
     * @return A formatted string message payload.
     */
    public static String formatRequestStandardPayload(ConfigManager configManager, String requestType, boolean includePostConfigItems) {

        // clientID and configVersion are read even when includePostConfigItems is false; they just
        // aren't appended.
        String appName = configManager.getApp().appName;
        String productID = configManager.getApp().productID;
        String clientID = configManager.getFile().getClientID();
        String configVersion = configManager.getFile().getConfigVersion();
        String version = configManager.getVersion().sdkVersionRequest;
        // Timestamp is whole seconds from TimeUtil.now().sec, sent as text.
        String seconds = StringUtil.toString(TimeUtil.now().sec);

        // 1024 is only an initial capacity; the builder grows if the tags need more.
        StringBuilder builder = new StringBuilder(1024);

        //request type and product id always included in every message.
        builder.append(SectionUtil.formatSectionHeader(SectionUtil.HEADER_requestinfo))
                .append(SectionUtil.formatTaggedValue(SectionUtil.REQUEST_INFO_TAG_requestType, requestType))
                .append(SectionUtil.formatTaggedValue(SectionUtil.REQUEST_INFO_TAG_productID, productID));

        //not all messages include a clientID and configVersion.
        if(includePostConfigItems) {
            // The tag order is fixed: requestType, productID, then optionally clientID and
            // configVersion, then timestamp, sdkVersion and appName.
            builder.append(SectionUtil.formatTaggedValue(SectionUtil.REQUEST_INFO_TAG_clientID, clientID))
                    .append(SectionUtil.formatTaggedValue(SectionUtil.REQUEST_INFO_TAG_configVersion, configVersion));
        }

        //these are included in every message.
        builder.append(SectionUtil.formatTaggedValue(SectionUtil.REQUEST_INFO_TAG_timestamp, seconds))
                .append(SectionUtil.formatTaggedValue(SectionUtil.REQUEST_INFO_TAG_sdkVersion, version))
                .append(SectionUtil.formatTaggedValue(SectionUtil.REQUEST_INFO_TAG_appName, appName));
        return builder.toString();
    }

    /**
     * Parses the clientID from a response and sets it in the Configuration file.
     * @param parsedData The lines of data from the response.
     * @param configFile The Convenience Bundle configuration file - where the clientID is set.
     * @return true if a non-empty clientID was found and set, otherwise false.
     */
    public static boolean processClientIDLine(List<String> parsedData, ConfigFile configFile) {
        // An empty value after CLIENTID: counts as not found, so a stored clientID is never
        // replaced with a blank one.
        MutableObject<String> clientID = new MutableObject<>(BLANK);
        if(findTaggedLine(parsedData, TAG_clientID, clientID) && !clientID.toString().isEmpty()) {
            configFile.setClientID(clientID.toString());
            return true;
        }
        return false;
    }

    /**
     * Parses the updated configuration data from a response and sets it in the Configuration file. All update occurs
     *  in memory.
     * @param parsedData The lines of data from the response.
     * @param configFile The Convenience Bundle configuration file.
     * @return true if the config section was found, otherwise false.
     */
    public static boolean processConfigSection(List<String> parsedData, ConfigFile configFile) {
        // The section starts at the line with the config header prefix. It runs to the next line
        // starting with HEADER_PREFIX, or to the end of the list.
        int line = RecordUtil.containsPrefix(parsedData, SectionUtil.HEADER_PREFIX + SectionUtil.HEADER_config);
        if(line == -1) {
            return false;
        }

        MutableObject<String> tag = new MutableObject<>(BLANK);
        MutableObject<String> value = new MutableObject<>(BLANK);
        // Skip the header line itself.
        line++;
        while(line < parsedData.size() && !StringUtil.startsWith(parsedData.get(line), SectionUtil.HEADER_PREFIX)) {
            tag.setValue(BLANK);
            value.setValue(BLANK);
            // Lines without a usable ':' are skipped here, unlike the reachout section where one
            // bad line rejects the whole section.
            if(parseTaggedLine(parsedData.get(line), tag, value)) {
                configFile.update(tag.toString(), value.toString());
            }
            line++;
        }
        // True means only that the header was found; the section may hold no lines.
        return true;
    }

    /**
     * Parses data from the ReachOut section of a response and passes that data to the ReachOutManager.
     * @param parsedData The List of lines of data from the response.
     * @param reachOutManager The Reachout Manager to which the reachout data is passed.
     * @return true if ReachOut was triggered, otherwise false.
     */
    public static boolean processReachOutSection(List<String> parsedData, ReachOutManager reachOutManager) {
        // All four fields (dimensions, screen position, message content) must be present. Any
        // unknown tag or unparsable line returns false without calling reachOut. A repeated tag
        // overwrites the earlier value.
        try {
            logger.info("Processing ReachOutSection.");
            String width = "";
            String height = "";
            // -1 marks "not set". A screen position that parses to -1 is therefore treated as
            // missing.
            int percent = -1;
            String message = "";
            int line = RecordUtil.containsPrefix(parsedData, SectionUtil.HEADER_PREFIX + SectionUtil.HEADER_reachout);
            if(line == -1) {
                return false;
            }

            MutableObject<String> tag = new MutableObject<>(BLANK);
            MutableObject<String> value = new MutableObject<>(BLANK);
            line++;
            while(line < parsedData.size() && !StringUtil.startsWith(parsedData.get(line), SectionUtil.HEADER_PREFIX)) {
                logger.info("Processing line {} = '{}'.", line, parsedData.get(line));
                tag.setValue(BLANK);
                value.setValue(BLANK);
                if (parseTaggedLine(parsedData.get(line), tag, value)) {
                    String tag2 = tag.toString();
                    String value2 = value.toString();
                    if(StringUtil.same(tag2, TAG_dimensions)) {
                        logger.info("Processing dimensions '{}'.", value2);
                        // Splits at the first 'x': "300x200" gives width "300" and height "200".
                        // "x200", "300x" and "300" are rejected. The parts are not checked to be
                        // numeric.
                        int index = value2.indexOf('x');
                        if(index == 0 || index == value2.length()-1 || index == -1) {
                            return false;
                        }
                        //divide width and height.
                        width = value2.substring(0, index);
                        height = value2.substring(index + 1);
                    } else {
                        if (StringUtil.same(tag2, TAG_screenPosition)) {
                            logger.info("Processing screen position '{}'.", value2);
                            //divide position.
                            MutableInt pos = new MutableInt(-1);
                            // The position must parse as an integer, or the whole section is
                            // rejected.
                            if(!StringUtil.fromString(value2, pos)) {
                                return false;
                            }
                            percent = pos.intValue();
                        } else {
                            if (StringUtil.same(tag2, TAG_messageContent)) {
                                logger.info("Processing message content '{}'.", value2);
                                //message.
                                message = value2;
                            } else {
                                return false;
                            }
                        }
                    }
                } else {
                    return false;
                }
                line++;
            }
            if(width.isEmpty() || height.isEmpty() || percent == -1 || message.isEmpty()) {
                return false;
            }
            logger.info("Calling ReachOutManager with: {}, {}, {}, '{}'.", width, height, percent, message);
            reachOutManager.reachOut(width, height, percent, message);
        } catch (ConcurrencyException ex) { //just swallow it.
            logger.error("Swallowed exception in processReachOutSection: ", ex);
            return false;
        }
        return true;
    }

    /**
     * Generic search of a List of lines of text to find the line that starts with the tag string.
     * @param parsedData The List of lines of text.
     * @param tag The tag string that we are searching for.
     * @param value The value that immediately follows the tag string.
     * @return true if the tag is found in the List of lines, false otherwise.
     */
    public static boolean findTaggedLine(List<String> parsedData, String tag, MutableObject<String> value) {
        // An empty list or empty tag returns false and leaves value unchanged.
        if(parsedData.isEmpty() || tag.isEmpty()) {
            return false;
        }
        int line = RecordUtil.containsPrefix(parsedData, tag);
        if(line != -1) {
            // The value is the rest of the line after the tag, without trimming: "STATUS:OK" with
            // TAG_status gives "OK".
            value.setValue(parsedData.get(line).substring(tag.length()));
            return true;
        }
        return false;
    }

    /**
     * Generic parser of a string of text for the tag and value. The string must be formatted
     *  as "[TAG]:[VALUE]".
     * @param input The string to be parsed.
     * @param tag Output: The tag extracted from the string.
     * @param value Output: The value extracted from the string.
     * @return true if parse succeeded, false otherwise.
     */
    public static boolean parseTaggedLine(String input, MutableObject<String> tag, MutableObject<String> value) {
        //break into key and value.
        int index = input.indexOf(':');
        // The line splits at the first ':', and the tag keeps the colon. "COUNT:5" gives "COUNT:"
        // and "5"; "A:b:c" gives "A:" and "b:c"; "A:" gives an empty value. With no colon, or a
        // colon in the first position, the method returns false and leaves both outputs untouched.
        if(index == 0 || index == -1) {
            return false;
        }
        //divide key and value.
        tag.setValue(input.substring(0,index + 1));
        if(index == input.length()) {
            value.setValue(BLANK);
        } else {
            value.setValue(input.substring(index + 1));
        }
        return true;
    }
}
