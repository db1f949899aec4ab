/*
 * Checks that readRAM, read as megabytes, exceeds the JVM's maximum heap, so it reports machine
 * memory.
 */
package com.mitera.rui.sdk.reader;

import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class ReaderBaseTest {

    @Test
    void ramIsTheMachinesMemoryNotTheHeap() {
        long ramInBytes = Long.parseLong(new ReaderBase().readRAM()) * 1024 * 1024;
        assertTrue(ramInBytes > Runtime.getRuntime().maxMemory(), ramInBytes + " bytes");
    }
}
