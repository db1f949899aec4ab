/*
 * Callback NewRegManager invokes when a new registration succeeds or its attempts run out.
 */
package com.mitera.rui.sdk.core;

import com.mitera.rui.sdk.concurrency.ConcurrencyException;

public interface NewRegCompletionHandler {
    void newRegCompleted(final NewRegCompletionStatus status) throws ConcurrencyException;
}
