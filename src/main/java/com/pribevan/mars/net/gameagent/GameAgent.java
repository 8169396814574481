/*
 * Sends every game-server request through AddProtocolRequest. createRequest wraps any protocol id,
 * known or not, so it never returns null. createAdditionalRequest wraps the sequence order for id
 * 999 and returns null for any other id.
 */
package com.pribevan.mars.net.gameagent;

import com.pribevan.mars.core.net.BaseNetAgent;
import com.pribevan.mars.core.net.NetTask;
import com.pribevan.mars.net.marsagent.request.AddProtocolRequest;

/**
 * The game server's agent. Its ids (1 session to the game server, 3 trade data, 5 nickname,
 * 6 bind state) and the additional protocols all go out as {cmd, session, data} on the Mars
 * envelope, and every reply entry is passed to the game as MarsPlatform message "9".
 */
public class GameAgent extends BaseNetAgent {
    public static final int PROTOCOL_REQUEST_ADDITIONAL_PROTOCOLS = 999;

    public GameAgent(String type) {
        super(type);
    }

    @Override
    public NetTask createRequest(int protocolId) {
        // The protocol id fills the slot where createAdditionalRequest and ApiAgent pass a
        // sequence order.
        return new AddProtocolRequest(1002, protocolId);
    }

    @Override
    public NetTask createAdditionalRequest(int protocolId, int sequenceOrder) {
        NetTask request = null;
        switch (protocolId) {
            case PROTOCOL_REQUEST_ADDITIONAL_PROTOCOLS:
                request = new AddProtocolRequest(1002, sequenceOrder);
                break;
        }
        return request;
    }
}
