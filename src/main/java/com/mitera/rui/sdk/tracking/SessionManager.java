/*
 * Tracks one app session and a set of user session IDs, and queues a start or stop event on the
 * shared EventManager for each change. Without multisession support, starting or stopping the app
 * also starts or stops a user session under the app session ID. A user start for an ID already
 * active, or a stop for an inactive ID, queues nothing and returns false. stopAllSessions queues
 * every user stop before the app stop, then clears the app session ID.
 */
package com.mitera.rui.sdk.tracking;

import com.mitera.rui.sdk.tracking.event.EventAppSessionStart;
import com.mitera.rui.sdk.tracking.event.EventAppSessionStop;
import com.mitera.rui.sdk.tracking.event.EventUserSessionStart;
import com.mitera.rui.sdk.tracking.event.EventUserSessionStop;

import java.util.HashSet;
import java.util.Set;

public class SessionManager 
{
	private final EventManager eventManager;
	private final boolean multiSessionEnabled;
	
	private String appSessionID;
	private final Set<String> activeSessions;
	
	public SessionManager(EventManager inMgr, boolean multi) {
		this.eventManager = inMgr;
		this.multiSessionEnabled = multi;
		this.appSessionID = "";
		this.activeSessions = new HashSet<String>(256);
	}
	
	public synchronized void startAppSession(String id) {
		this.appSessionID = id;
		this.eventManager.enqueue(new EventAppSessionStart(id));
		
		// Without multisession support, a single user session is tracked
		// using the app session ID.
		if (!this.multiSessionEnabled) {
			this.eventManager.enqueue(new EventUserSessionStart(this.appSessionID, this.appSessionID));
		}
	}
	
	public synchronized void stopAppSession() {
		if (!this.multiSessionEnabled) {
			this.eventManager.enqueue(new EventUserSessionStop(this.appSessionID));
		}
		
		this.eventManager.enqueue(new EventAppSessionStop(this.appSessionID));
		this.appSessionID = "";
	}
	
	public synchronized boolean startUserSession(String id) {
		if (this.isActiveUserSession(id) == false) {
			this.activeSessions.add(id);
			this.eventManager.enqueue(new EventUserSessionStart(this.appSessionID, id));
			return true;
		}
		return false;
	}
	
	public synchronized boolean stopUserSession(String id) {
		if (this.isActiveUserSession(id)) {
			this.eventManager.enqueue(new EventUserSessionStop(id));
			this.activeSessions.remove(id);
			return true;
		}
		return false;
	}
	
	// Used for shutting down a tracking session.
	public synchronized void stopAllSessions() {
		// Copied to an array first because stopUserSession removes entries from the set, which
		// would break iteration over the set itself.
		String[] entries = new String[this.activeSessions.size()];
		this.activeSessions.toArray(entries);
		for (int i = 0; i < entries.length; ++i) {
			this.stopUserSession(entries[i]);
		}
		this.stopAppSession();
	}
	
	public synchronized boolean isActiveUserSession(String id) {
		return this.activeSessions.contains(id);
	}
}
