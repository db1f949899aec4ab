/*
 * Checks that join returns true within ten seconds even when the thread's own task calls getState
 * on its thread while the test thread is waiting in join.
 */
package com.mitera.rui.sdk.concurrency;

import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.mitera.rui.sdk.util.TimeSpecVO;

import java.time.Duration;

import org.junit.jupiter.api.Test;

class RUIThreadTest {

    @Test
    void joinLetsTheRunningTaskAskForTheThreadsState() throws Exception {
        // The one-element array lets the lambda reach the thread, which is assigned only after the
        // lambda is built.
        RUIThread[] thread = new RUIThread[1];
        thread[0] = new RUIThread(() -> {
            RUIThread.sleep(new TimeSpecVO(0, 300000));
            thread[0].getState();
        }, "JoinTest", new TimeSpecVO(60, 0));
        thread[0].start();
        assertTimeoutPreemptively(Duration.ofSeconds(10), () -> assertTrue(thread[0].join()));
    }
}
