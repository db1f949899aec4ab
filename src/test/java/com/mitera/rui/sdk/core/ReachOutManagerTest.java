/*
 * Drives a ReachOutManager by hand. While handling the first message, the handler queues a second
 * one, then throws on that second message. After two calls to run, both messages must have been
 * handled in arrival order, and stop must still return within ten seconds.
 */
package com.mitera.rui.sdk.core;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;

import com.mitera.rui.sdk.RUIReachOutHandler;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

class ReachOutManagerTest {

    @Test
    void messagesAreHandledInArrivalOrderAndStopReturnsAfterAFailedHandle() throws Exception {
        List<String> handled = new ArrayList<>();
        // The one-element array lets the anonymous handler call back into the manager that is
        // constructed with it.
        ReachOutManager[] manager = new ReachOutManager[1];
        manager[0] = new ReachOutManager(isSync -> false, new RUIReachOutHandler() {
            @Override
            public void handle(String width, String height, int position, String message) {
                handled.add(message);
                if (message.equals("first")) {
                    // the next message arrives while this one is being handled
                    try {
                        manager[0].reachOut("", "", 0, "second");
                    } catch (Exception e) {
                        throw new IllegalStateException(e);
                    }
                } else {
                    // Any message other than "first" throws, so the second message always makes
                    // the handler fail.
                    throw new IllegalStateException("the handler fails");
                }
            }

            @Override
            public boolean readyForNext() {
                // Returning true tells the manager this handler can take another message at once.
                return true;
            }

            @Override
            public void close() {
            }
        });
        manager[0].reachOut("", "", 0, "first");
        manager[0].run();
        manager[0].run();
        assertEquals(List.of("first", "second"), handled);
        // The preemptive timeout runs stop on another thread and aborts it after ten seconds, so a
        // stop that hangs fails the test instead of blocking the build.
        assertTimeoutPreemptively(Duration.ofSeconds(10), manager[0]::stop);
    }
}
