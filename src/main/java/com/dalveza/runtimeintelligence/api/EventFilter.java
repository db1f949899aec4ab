/*
 * Holds an ordered list of EventRule entries that decide whether track events and track exceptions
 * may be sent, and loads or saves that list as JSON through Gson. isDenied reports a message as
 * denied when some rule matches it with frequency NEVER, while isAllowed accepts it as soon as any
 * rule's allowedByRule returns true; an empty list allows everything in both. Rules are scanned in
 * list order and the first decisive rule ends the scan. A failed or invalid read leaves the filter
 * holding only the default rule.
 */
package com.dalveza.runtimeintelligence.api;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.google.gson.Gson;
import com.google.gson.JsonParseException;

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

/*  public interface:
 *		boolean isAllowed(AbstractTrackEvent message);
 *		boolean isDenied(AbstractTrackEvent message);
 *  	boolean isValid();
 * 		boolean read(String fileName);
 *  	boolean write(String fileName);
 *  and others
 */

public class EventFilter {

	private static final Logger logger = LoggerFactory.getLogger(EventFilter.class);

	/**
	 * Jackson names this list messageRules; Gson, used here for parsing, toString and files, reads
	 * and writes it under the field name eventRules.
	 */
	@JsonProperty("messageRules")
	private ArrayList<EventRule> eventRules;

	//constructor
	public EventFilter() {
		eventRules = new ArrayList<EventRule>();
	}

	/**
	 * Gson fills a temporary EventFilter from JSON such as {"eventRules":[...]} and this instance
	 * adopts its list, so the JSON must be the object form, not the bare array that read expects.
	 */
	public EventFilter(String json) {
		// Convert JSON into a Java object
		EventFilter eventFilter = new Gson().fromJson(json, EventFilter.class);
		this.eventRules = eventFilter.eventRules;
	}

	public int size() {
		return eventRules.size();
	}

    /**
     * Leaves exactly one rule, ANY/ANY/ANY/ALWAYS, which matches every message and never denies
     * it. A fresh list is allocated only when rules exist, since an empty one can take the rule
     * directly.
     */
    public void defaultEventFilter() {
        // clear the list
        if (this.eventRules.size() > 0) {
            this.eventRules = new ArrayList<>();
        }
        EventRule defaultMessageRule = EventRule.defaultMessageRule();
        this.eventRules.add(defaultMessageRule);
    }

	// if eventRules is empty, default to all allowed
	// if rule is found to deny message
	//		deny
	// else default to allowed
	//		allow
	public boolean isDenied(AbstractTrackEvent message) {
		if (eventRules.size() == 0) {
			return false;
		}

		// A rule denies only when it matches the message by type, name and category and its
		// frequency is NEVER; for example a single rule {ANY, ANY, ANY, NEVER} denies every
		// message.
		for (EventRule rule : eventRules) {
			if (rule.deniedByRule(message)) {
				logger.debug("Message {} is denied.", message);
				return true;
			}
		}

		logger.debug("Message {} is allowed.", message);
		return false;
	}

    // if eventRules is empty, default to all allowed
    // if rule is found to deny message
    //		deny
    // else default to allowed
    //		allow
    public boolean isDenied(TrackException message) {
        if (eventRules.size() == 0) {
            return false;
        }

        for (EventRule rule : eventRules) {
            if (rule.deniedByRule(message)) {
                logger.debug("Message {} is denied.", message);
                return true;
            }
        }

        logger.debug("Message {} is allowed.", message);
        return false;
    }

	// if eventRules is empty, default to allowed
	// if rule is found
	//		allow
	// else
	//		deny
	public boolean isAllowed(AbstractTrackEvent message) {
		if (eventRules.size() == 0) {
			return true;
		}

		// allowedByRule also returns true for a rule that does not match the message, so the loop
		// stops at the first rule that is either non-matching or matching with a frequency other
		// than NEVER.
		for (EventRule rule : eventRules) {
			if (rule.allowedByRule(message)) {
				logger.debug("Message {} is allowed.", message);
				return true;
			}
		}

		logger.info("Message {} is blacklisted.", message);
		return false;
	}

    public boolean isAllowed(TrackException message) {
        if (eventRules.size() == 0) {
            return true;
        }

        for (EventRule rule : eventRules) {
            if (rule.allowedByRule(message)) {
                logger.debug("Message {} is allowed.", message);
                return true;
            }
        }

        logger.info("Message {} is blacklisted.", message);
        return false;
    }

	public boolean add(EventRule eventRule) {
		return eventRules.add(eventRule);
	}

	public boolean add(AbstractTrackEvent trackEvent, String frequency){
		return eventRules.add(new EventRule(trackEvent, frequency));
	}

	/**
	 * Matching uses EventRule.equals, which compares type, name and category but not frequency;
	 * when nothing matches, callers get the placeholder rule and can detect it with
	 * EventRule.isNullRule.
	 */
	public EventRule getRule(EventRule rule) {
		for (EventRule r: this.eventRules) {
			if (r.equals(rule)) {
				return r;
			}
		}

		return EventRule.nullRule();
	}

	/**
	 * Returns the first rule in list order whose fields equal the event's or are ANY, so a broad
	 * ANY rule earlier in the list hides more specific ones after it.
	 */
	public EventRule getRule(AbstractTrackEvent event) {
		for (EventRule rule: this.eventRules) {
			if (rule.matchesRule(event)) {
				return rule;
			}
		}

		return EventRule.nullRule();
	}

	/**
	 * Expects the file to hold a bare JSON array of rules, as write produces. Returns false only
	 * when the file is missing or cannot be read or parsed; a parsed but invalid rule set still
	 * returns true after falling back to the default filter.
	 */
	public boolean read(final String fileName) {
        try {
			File file = new File(fileName);
			if (!file.exists()) {
				String msg = "No such file as " + fileName;
				logger.error(msg);
				throw new IOException(msg);
			}
			String contents = new String(Files.readAllBytes(Paths.get(fileName)));
            EventRule[] eventRules = new Gson().fromJson(contents, EventRule[].class);
			// The current rules are dropped before validation, so rules from an earlier load never
			// mix with the file's rules.
			this.eventRules.clear();
			// an empty file yields no rules and falls through to the default below
			if (eventRules != null)
				Collections.addAll(this.eventRules, eventRules);
            if (!isValid()) {
                logger.error("Eventfilter file did not contain a valid eventfilter; default eventfilter used.");
                defaultEventFilter();
            }

            logger.info("read Eventfilter file contents = {}", this.toString());
            return true;
		}
		catch (IOException | JsonParseException e) {
            logger.error("Eventfilter file was not successfully read; default eventfilter used.");
            defaultEventFilter();
            return false;
		}
	}

	public boolean write(final String fileName) {
        // The array written here has the same shape that read parses back.
        EventRule[] rules = new EventRule[eventRules.size()];
        rules = eventRules.toArray(rules);

		try (FileWriter jsonFile = new FileWriter(fileName)) {
			new Gson().toJson(rules, jsonFile);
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
        return Objects.equals(this.eventRules, that.eventRules);
    }

	/**
	 * Stops at the first rule whose own isValid fails and logs that rule.
	 */
	public boolean isValid() {
        if (this.eventRules == null) {
            logger.error("eventfilter is invalid (null)");
            return false;
        }
        if (this.eventRules.size() == 0) {
            logger.error("eventfilter is invalid (empty)");
            return false;
        }
		for (EventRule rule : this.eventRules) {
            if (!rule.isValid()) {
                logger.error("eventfilter rule is invalid: " + rule.toString());
                return false;
            }
		}
        logger.info("eventfilter is valid: " + this.eventRules.toString());
		return true;
	}

}
