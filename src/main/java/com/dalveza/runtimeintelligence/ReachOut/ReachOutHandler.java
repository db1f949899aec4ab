/*
 * Collects ReachOut messages for a caller. getMessages polls the RUI SDK until it stops returning
 * messages, merges those with any already pushed in through handle or addMessage, and returns them
 * all as an array while emptying the buffer. The messages list is the only state that the push and
 * pull paths share.
 */
package com.dalveza.runtimeintelligence.ReachOut;

import com.dalveza.runtimeintelligence.RTIJavaAppConfiguration;
import com.mitera.rui.sdk.RUIMessageType;
import com.mitera.rui.sdk.RUIReachOutHandler;
import com.mitera.rui.sdk.RUIResult;
import com.mitera.rui.sdk.RUISDK;
import com.mitera.rui.sdk.core.SDKImpl;

import java.util.ArrayList;

import org.apache.commons.lang3.mutable.MutableInt;
import org.apache.commons.lang3.mutable.MutableObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ReachOutHandler implements RUIReachOutHandler {

    private final Logger logger = LoggerFactory.getLogger(ReachOutHandler.class);

    /**
     * Buffer that handle, addMessage and the SDK poll all append to; it is drained only by
     * getMessages.
     */
    private ArrayList<String> messages = new ArrayList<String>();

    /**
     * Read once from the configuration in the constructor; later changes to the configuration do
     * not affect it.
     */
    private boolean reachOutEnable;

    public RTIJavaAppConfiguration getConfiguration() {
        return configuration;
    }

    private final RTIJavaAppConfiguration configuration;

    public boolean isReachOutEnable() {
        return reachOutEnable;
    }

    private RUISDK ruiSDK;

    public RUISDK getRuiSDK() {
        return ruiSDK;
    }

    public void setRuiSDK(RUISDK ruiSDK) {
        this.ruiSDK = ruiSDK;
    }

    public ReachOutHandler(RTIJavaAppConfiguration configuration) {
        this(configuration, null);
    }

    public ReachOutHandler (RTIJavaAppConfiguration configuration, RUISDK ruiSDK) {
        this.configuration = configuration;
        // With no SDK supplied, the handler builds its own SDKImpl, so polling works even when no
        // connection hands one in.
        this.ruiSDK = (ruiSDK == null) ? new SDKImpl(false) : ruiSDK;
        this.reachOutEnable = configuration.isReachout();
        logger.info("*** ReachOut from Dalveza " + (isReachOutEnable() ? "is" : "is not") + " enabled ***");
    }

    public String[] getMessages() {
        logger.debug("Retrieving ReachOut messages");
        MutableObject<String> message = new MutableObject<String>("");
        MutableObject<RUIMessageType> msgType = new MutableObject<RUIMessageType>(RUIMessageType.ANY);
        MutableInt msgCount = new MutableInt(0);
        // checkForReachOut fills message, msgCount and msgType through the mutable holders;
        // polling stops on the first non-OK result or when the count reaches zero, so one call
        // drains everything queued at that moment.
        while ((ruiSDK.checkForReachOut(message, msgCount, msgType) == RUIResult.OK) && msgCount.getValue() > 0) {
            messages.add(message.toString());
            logger.info("ReachOutHandler got message {}", message.toString());
        }
        logger.info("Retrieved " + messages.size() + " ReachOut messages.");
        String[] messageArray = arraylistToArray(messages);
        // Clearing after the copy means each message is returned by exactly one getMessages call.
        messages.clear();
        return messageArray;
    }

    public void addMessage(String message) {
        messages.add(message);
    }

    private String[] arraylistToArray(ArrayList<String> input) {
        String[] output = new String[input.size()];
        int i = 0;
        for (String message: messages)
            output[i++] = message;
        return output;
    }

    @Override
    public void handle(String width, String height, int position, String message) {
        // Width, height and position are ignored; only the text is buffered for the next
        // getMessages call.
        messages.add(message);
    }

    @Override
    public void close() {
    }

    @Override
    public boolean readyForNext() {
        return true;
    }

}
