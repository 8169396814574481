/*
 * Base of the network agents: a subclass builds the NetTask for each protocol id, and callers read
 * the agent's URL and a retry flag. createAdditionalRequest returns null unless a subclass
 * overrides it.
 */
package com.pribevan.mars.core.net;

import java.util.ArrayList;
import java.util.List;

/**
 * One server agent: builds the NetTask for a protocol id and holds the URL the tasks are sent
 * to. NetworkManager reads the retry flag right after createRequest, since createRequest may
 * change it for that one request.
 */
public abstract class BaseNetAgent {
    protected String type;
    protected String url = "";
    // Ids the agent marks as sent before login (the device id or "" as session).
    protected List<Integer> protocolIds = new ArrayList<Integer>();
    /**
     * Starts true, and nothing here sets it back. A subclass that turns it off for one request
     * must turn it on again itself.
     */
    private boolean retryEnabled = true;

    public BaseNetAgent(String type) {
        this.type = type;
    }

    public abstract NetTask createRequest(int protocolId);

    public NetTask createAdditionalRequest(int protocolId, int sequenceOrder) {
        return null;
    }

    public String getType() {
        return type;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public void setRetryEnabled(boolean enabled) {
        retryEnabled = enabled;
    }

    public boolean isRetryEnabled() {
        return retryEnabled;
    }
}
