/*
 * Turns protocol id 1 into a new VoiceDownloadRequest and returns null for any other id.
 */
package com.pribevan.mars.net.dssagent;

import com.pribevan.mars.core.net.BaseNetAgent;
import com.pribevan.mars.core.net.NetTask;

/**
 * Downloads a voice file by its download key (id 1 {downloadKey}).
 */
public class VoiceDownloadAgent extends BaseNetAgent {
    public static final int PROTOCOL_DOWNLOAD_VOICE = 1;

    public VoiceDownloadAgent(String type) {
        super(type);
    }

    @Override
    public NetTask createRequest(int protocolId) {
        NetTask request = null;
        switch (protocolId) {
            case PROTOCOL_DOWNLOAD_VOICE:
                request = new VoiceDownloadRequest(1002);
                break;
        }
        return request;
    }
}
