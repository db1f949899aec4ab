package com.dalveza.runtimeintelligence.api;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.google.gson.Gson;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Objects;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class EventFilter {
    private static final Logger logger = LoggerFactory.getLogger(EventFilter.class);
    @JsonProperty(value="keytype")
    private ArrayList<MessageRule> messageRules;

    public EventFilter() {
        messageRules = new ArrayList<>();
    }

    public EventFilter(String json) {
        EventFilter eventFilter = new Gson().fromJson(json, EventFilter.class);
        messageRules = eventFilter.messageRules;
    }

    public int size() {
        return messageRules.size();
    }

    public void defaultEventFilter() {
        if (messageRules.size() > 0)
            messageRules = new ArrayList<>();

        messageRules.add(MessageRule.defaultMessageRule());
    }

    public boolean isDenied(AbstractTrackEvent message) {
        // it's allowed if there are no rules
        if (messageRules.size() == 0)
            return false;

        for (MessageRule rule : messageRules) {
            if (rule.deniedByRule(message)) {
                logger.debug("Message {} is denied.", message);
                return true;
            }
        }
        logger.debug("Message {} is allowed.", message);
        return false;
    }

    public boolean isAllowed(AbstractTrackEvent message) {
        // it's allowed if there are no rules
        if (messageRules.size() == 0)
            return true;

        for (MessageRule rule : messageRules)
            if (rule.allowedByRule(message)) {
                logger.debug("Message {} is allowed.", message);
                return true;
            }

        logger.info("Message {} is blacklisted.", message);
        return false;
    }

    public boolean add(MessageRule messageRule) {
        return messageRules.add(messageRule);
    }

    public boolean add(AbstractTrackEvent trackEvent, String frequency) {
        return messageRules.add(new MessageRule(trackEvent, frequency));
    }

    public MessageRule getRule(AbstractTrackEvent event) {
        for (MessageRule rule : messageRules)
            if (rule.matchesRule(event))
                return rule;

        // return a NULL rule for lookup failure
        return MessageRule.nullRule();
    }

    /**
     * read an eventfilter from file. if the file is missing, unreadable or does not hold
     * a valid eventfilter then the default eventfilter is set
     *
     * @param fileName file name of json eventfilter
     * @return true if the file was read else false
     */
    public boolean read(String fileName) {
        try {
            File file = new File(fileName);
            if (!file.exists()) {
                String msg = "No such file as " + fileName;
                logger.error(msg);
                throw new IOException(msg);
            }
            String contents = new String(Files.readAllBytes(Paths.get(fileName)));
            MessageRule[] messageRules = new Gson().fromJson(contents, MessageRule[].class);
            this.messageRules.clear();
            // an empty file yields no rules and falls through to the default below
            if (messageRules != null)
                Collections.addAll(this.messageRules, messageRules);

            if (!isValid()) {
                logger.error("Eventfilter file did not contain a valid eventfilter; default eventfilter used.");
                defaultEventFilter();
            }

            logger.info("read Eventfilter file contents = {}", this.toString());
            return true;
        } catch (IOException e) {
            logger.error("Eventfilter file was not successfully read; default eventfilter used.");
            defaultEventFilter();
            return false;
        }
    }

    public boolean write(String fileName) {
        MessageRule[] rules = new MessageRule[messageRules.size()];
        rules = messageRules.toArray(rules);
        try {
            FileWriter jsonFile = new FileWriter(fileName);
            new Gson().toJson(rules, jsonFile);
            jsonFile.close();
            logger.info("write Eventfilter file {} contents: {}", fileName, this.toString());
            return true;
        } catch (IOException e) {
            logger.error("Eventfilter file {} was not successfully written.", fileName);
            return false;
        }
    }

    @Override
    public String toString() {
        return new Gson().toJson(this);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof EventFilter)) return false;
        EventFilter that = (EventFilter) o;
        return Objects.equals(messageRules, that.messageRules);
    }

    /**
     * returns true if eventfilter is non-null, non-empty, and rules are all valid
     *
     * @return true if eventfilter is non-null, non-empty, and rules are all valid; else false.
     */
    public boolean isValid() {
        if (messageRules == null) {
            logger.error("eventfilter is invalid (null)");
            return false;
        }
        if (messageRules.size() == 0) {
            logger.error("eventfilter is invalid (empty)");
            return false;
        }
        for (MessageRule rule : messageRules) {
            if (!rule.isValid()) {
                logger.error("eventfilter rule is invalid: " + rule.toString());
                return false;
            }
        }
        logger.info("eventfilter is valid: " + messageRules.toString());
        return true;
    }
}
