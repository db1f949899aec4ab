/*
 * Checks that split treats "." as literal text, not as a regex matching any character.
 */
package com.mitera.rui.sdk.util;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;

import org.junit.jupiter.api.Test;

class RecordUtilTest {

    @Test
    void splitsAtTheDelimiterAsText() {
        assertEquals(List.of("1", "2", "3"), RecordUtil.split("1.2.3", "."));
    }
}
