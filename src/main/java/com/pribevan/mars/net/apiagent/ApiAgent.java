/*
 * Maps protocol ids to request tasks for the web API. createRequest builds no task for any id, so
 * only the additional-protocol path produces work. On that path, id 999 becomes an
 * AddProtocolRequest carrying the caller's sequence order, and any other id gives null.
 */
package com.pribevan.mars.net.apiagent;

import com.pribevan.mars.core.net.BaseNetAgent;
import com.pribevan.mars.core.net.NetTask;
import com.pribevan.mars.net.marsagent.request.AddProtocolRequest;

/**
 * The web api's agent: only additional protocols, on the Mars envelope; every reply entry is
 * passed to the game as MarsPlatform message "9".
 */
public class ApiAgent extends BaseNetAgent {
    public static final int PROTOCOL_REQUEST_ADDITIONAL_PROTOCOLS = 999;

    public ApiAgent(String type) {
        super(type);
    }

    @Override
    public NetTask createRequest(int protocolId) {
        return null;
    }

    @Override
    public NetTask createAdditionalRequest(int protocolId, int sequenceOrder) {
        NetTask request = null;
        switch (protocolId) {
            case PROTOCOL_REQUEST_ADDITIONAL_PROTOCOLS:
                // The sequence order fills the slot where GameAgent.createRequest passes the
                // protocol id itself.
                request = new AddProtocolRequest(1002, sequenceOrder);
                break;
        }
        return request;
    }
}
