package com.mitera.rui.sdk.message;

import com.mitera.rui.sdk.RUIKeyData;
import com.mitera.rui.sdk.RUIKeyStatus;
import com.mitera.rui.sdk.RUIKeyType;
import com.mitera.rui.sdk.concurrency.ConcurrencyException;
import com.mitera.rui.sdk.core.SDKManagers;
import com.mitera.rui.sdk.section.SectionUtil;
import com.mitera.rui.sdk.util.DebugLog;
import com.mitera.rui.sdk.util.StringUtil;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.mutable.MutableInt;
import org.apache.commons.lang3.mutable.MutableObject;
import org.apache.logging.log4j.Level;
import org.apache.logging.log4j.Logger;

//handle a query license message - may be keyset or keycheck
public class QueryLicense extends MessageBase {

    private static final Logger logger = DebugLog.getLogger(QueryLicense.class, Level.INFO);

    //false means query only.
    private final boolean isChange;
    private final String licenseKey;
    /**
     * Holds one RUIKeyData per positional reply line, in line order. It is sized for the five
     * lines.
     */
    private final List<RUIKeyData> licenseArray;
    /**
     * Starts empty and is overwritten only when a LICENSESETID line sits directly after the five
     * value lines.
     */
    private String licenseSetID;

    public QueryLicense(SDKManagers managers, boolean isChange, String licenseKey) {
        super(managers.getConfigManager(),
                managers.getConfigManager().getEffectiveURL() + MessageUtil.ADDITIONAL_URL_PATH,
                isChange ? MessageUtil.REQUEST_TYPE_SET_KEY : MessageUtil.REQUEST_TYPE_CHECK_KEY);
        this.isChange = isChange;
        this.licenseKey = licenseKey;
        licenseArray = new ArrayList<>(MessageUtil.LICENSE_ARRAY_SIZE);
        licenseSetID = "";
    }

    public List<RUIKeyData> getLicenseArray() {
        return licenseArray;
    }

    public String getLicenseSetID() {
        // A keycheck reply may also carry a set ID, but it is reported only for keyset requests;
        // otherwise the empty string comes back.
        if(isChange) {
            return licenseSetID;
        }
        return "";
    }

    @Override
    protected boolean buildRequest() {
        //build the payload.
        if(payload.length() != 0) {
            payload.delete(0, payload.length());
        }
        payload.append(MessageUtil.formatRequestStandardPayload(configManager, requestType, true));
        // The key travels in its own REQUESTDATA section after the standard header, which here
        // includes client ID and config version.
        payload.append(SectionUtil.formatSectionHeader("REQUESTDATA"));
        payload.append(SectionUtil.formatTaggedValue("LICENSEKEY", licenseKey));
        return true;
    }

    @Override
    protected boolean processResponseDo() throws ConcurrencyException {
        logger.info("QueryLicense processResponseDo.");
        //extract the five values we expect to find lines for.
        if(responseLines.size() < MessageUtil.LICENSE_ARRAY_SIZE) {
            logger.error("QueryLicense response failure - responseLines size too small = {}.", responseLines.size());
            return false;
        }
        // Emptied so that a repeat pass does not append to old entries. If a later line fails, the
        // entries added before it stay in the list.
        licenseArray.clear();
        for (int i = 0; i < MessageUtil.LICENSE_ARRAY_SIZE; i++) {
            MutableObject<String> tag = new MutableObject<>("");
            MutableObject<String> value = new MutableObject<>("");
            //parse the line.
            if(!MessageUtil.parseTaggedLine(responseLines.get(i), tag, value)) {
                logger.error("QueryLicense response failure - parse of line failed '{}'.", responseLines.get(i));
                return false;
            }
            //parse the value.
            MutableInt data = new MutableInt(-9);
            if(!StringUtil.fromString(value.toString(), data)) {
                logger.error("QueryLicense response failure - parse of value failed '{}'.", value);
                return false;
            }
            //check the value to make sure it is within range.
            if(i == 0) {
                // Key type codes run from -1 to 7. For example, "LICENSETYPE:1" gives 1, which
                // becomes PURCHASED, while 8 or -2 fails the whole reply.
                if(data.intValue() < -1 || data.intValue() > 7) {
                    logger.error("QueryLicense response failure - parse of value out of range for line 0 was {}.", data.intValue());
                    return false;
                }
            } else {
                if(data.intValue() < -1 || data.intValue() > 1) {
                    logger.error("QueryLicense response failure - parse of value out of range for line {} was {}.", i, data.intValue());
                    return false;
                }
            }
            logger.info("QueryLicense found data = {}.", data.intValue());
            //save value in data structure.
            licenseArray.add(computeKeyData(i, data.intValue()));
        }

        //now check for licenseSetID line.
        if(responseLines.size() > MessageUtil.LICENSE_ARRAY_SIZE
                && StringUtil.startsWith(responseLines.get(MessageUtil.LICENSE_ARRAY_SIZE), MessageUtil.TAG_licenseSetID)) {
            // The set ID line is looked for only at index 5, directly after the value lines, and
            // only when it starts with the LICENSESETID tag. Anywhere else it is ignored.
            logger.info("QueryLicense response - found licenseSetID line '{}'.", responseLines.get(MessageUtil.LICENSE_ARRAY_SIZE));
            MutableObject<String> tag = new MutableObject<>("");
            MutableObject<String> value = new MutableObject<>("");
            //parse the line.
            if(!MessageUtil.parseTaggedLine(responseLines.get(MessageUtil.LICENSE_ARRAY_SIZE), tag, value)) {
                logger.error("QueryLicense response failure - parse of line failed '{}'.",
                        responseLines.get(MessageUtil.LICENSE_ARRAY_SIZE));
                return false;
            }

            //copy value to output parameter.
            logger.info("QueryLicense found licenseSetID = '{}'.", value.toString());
            licenseSetID = value.toString();
        }

        // Runs only once all five values, and the set ID line if present, have been accepted.
        processResponseConfig();
        return true;
    }

    /**
     * Index 0 maps to a key type and every other index to a key status; both are returned as
     * RUIKeyData.
     */
    private RUIKeyData computeKeyData(int index, int value) {
        if(index == 0) {
            return computeKeyType(value);
        }
        return computeKeyStatus(value);
    }

    /**
     * The default branch also yields UNCHANGED. processResponseDo never reaches it, because its
     * range check rejects other values first.
     */
    private RUIKeyData computeKeyType(int value) {
        //value must be in range -1..7
        switch (value) {
            case -1:
                return RUIKeyType.UNCHANGED;
            case 0:
                return RUIKeyType.EVALUATION;
            case 1:
                return RUIKeyType.PURCHASED;
            case 2:
                return RUIKeyType.FREEWARE;
            case 3:
                return RUIKeyType.UNKNOWN;
            case 4:
                return RUIKeyType.NFR;
            case 5:
                return RUIKeyType.CUSTOM1;
            case 6:
                return RUIKeyType.CUSTOM2;
            case 7:
                return RUIKeyType.CUSTOM3;
            default:
                return RUIKeyType.UNCHANGED;
        }
    }

    /**
     * Maps yes, no and unchanged status codes. As with the key type, out-of-range values are
     * rejected before this is called.
     */
    private RUIKeyData computeKeyStatus(int value) {
        //value must be in range -1..1
        switch (value) {
            case -1:
                return RUIKeyStatus.UNCHANGED;
            case 0:
                return RUIKeyStatus.NO;
            case 1:
                return RUIKeyStatus.YES;
            default:
                return RUIKeyStatus.UNCHANGED;
        }
    }
}
