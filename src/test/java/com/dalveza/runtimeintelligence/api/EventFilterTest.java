/*
 * Checks two behaviours of the event filter. A rule built with the lower-case policy "never" must
 * refuse both the tracked event and the tracked exception it was built from. Reading a truncated
 * JSON filter file must return false and leave the filter equal to one set up by
 * defaultEventFilter.
 */
package com.dalveza.runtimeintelligence.api;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

import org.junit.jupiter.api.Test;

class EventFilterTest {

    @Test
    void neverRuleInLowerCaseBlocksMatchingEventsAndExceptions() {
        TrackEvent event = new TrackEvent("secret", "file");
        assertFalse(new EventRule(event, "never").allowedByRule(event));
        TrackException exception = new TrackException("com.example.Foo", "bar", "boom");
        assertFalse(new EventRule(exception, "never").allowedByRule(exception));
    }

    @Test
    void malformedFilterFileIsRefusedAndTheDefaultFilterUsed() throws IOException {
        Path file = Paths.get("target", "malformed-eventfilter.json");
        // The JSON stops after its first key, so it cannot parse. Files.writeString fails if the
        // target folder does not exist relative to the working directory.
        Files.writeString(file, "[{\"eventType\":");
        EventFilter filter = new EventFilter();
        assertFalse(filter.read(file.toString()));
        EventFilter defaultFilter = new EventFilter();
        defaultFilter.defaultEventFilter();
        // assertEquals relies on EventFilter.equals, so this passes only if the failed read leaves
        // exactly the default rules in place.
        assertEquals(defaultFilter, filter);
    }
}
