/*
 * Immutable bundle of the SDK's managers and the new-registration completion handler, passed to
 * components such as LogWriter and NewRegManager so they can reach each other through one object.
 * Each reference is set once in the constructor and never checked for null, so a missing manager
 * fails only when a getter's result is first used.
 */
package com.mitera.rui.sdk.core;

import com.mitera.rui.sdk.config.ConfigManager;
import com.mitera.rui.sdk.section.SectionManager;
import com.mitera.rui.sdk.tracking.EventManager;
import com.mitera.rui.sdk.tracking.SessionManager;

public class SDKManagers {
    private final NewRegCompletionHandler newRegCompletionHandler;
    private final ConfigManager configManager;
    private final SectionManager sectionManager;
    private final EventManager eventManager;
    private final SessionManager sessionManager;
    private final ReachOutManager reachOutManager;

    /**
     * NewRegManager uses the completion handler, config manager and reach-out manager from here;
     * LogWriter uses the event and config managers, so each must be built before this bundle.
     */
    public SDKManagers(final NewRegCompletionHandler newRegCompletionHandler,
                       final ConfigManager configManager,
                       final SectionManager sectionManager,
                       final EventManager eventManager,
                       final SessionManager sessionManager,
                       final ReachOutManager reachOutManager) {
        this.newRegCompletionHandler = newRegCompletionHandler;
        this.configManager = configManager;
        this.sectionManager = sectionManager;
        this.eventManager = eventManager;
        this.sessionManager = sessionManager;
        this.reachOutManager = reachOutManager;
    }

    public NewRegCompletionHandler getNewRegCompletionHandler() {
        return newRegCompletionHandler;
    }

    public ConfigManager getConfigManager() {
        return configManager;
    }

    public SectionManager getSectionManager() {
        return sectionManager;
    }

    public EventManager getEventManager() {
        return eventManager;
    }

    public SessionManager getSessionManager() {
        return sessionManager;
    }

    public ReachOutManager getReachOutManager() {
        return reachOutManager;
    }
}
