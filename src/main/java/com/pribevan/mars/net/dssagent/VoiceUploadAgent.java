/*
 * Turns protocol id 1 into a new VoiceUploadRequest and returns null for any other id.
 */
package com.pribevan.mars.net.dssagent;

import com.pribevan.mars.core.net.BaseNetAgent;
import com.pribevan.mars.core.net.NetTask;

/**
 * Uploads a recorded voice file (id 1 {voiceDir, fileName}).
 */
public class VoiceUploadAgent extends BaseNetAgent {
    public static final int PROTOCOL_UPLOAD_VOICE = 1;

    public VoiceUploadAgent(String type) {
        super(type);
    }

    @Override
    public NetTask createRequest(int protocolId) {
        NetTask request = null;
        switch (protocolId) {
            case PROTOCOL_UPLOAD_VOICE:
                request = new VoiceUploadRequest(1002);
                break;
        }
        return request;
    }
}
