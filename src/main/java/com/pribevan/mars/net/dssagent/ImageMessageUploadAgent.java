/*
 * Turns protocol id 1 into a new ImageMessageUploadRequest and returns null for any other id, so
 * callers must handle a missing task for unknown ids.
 */
package com.pribevan.mars.net.dssagent;

import com.pribevan.mars.core.net.BaseNetAgent;
import com.pribevan.mars.core.net.NetTask;

/**
 * Uploads a message image (id 1 {playerId}, thumbnail and original in DSSManager's buffers).
 */
public class ImageMessageUploadAgent extends BaseNetAgent {
    public static final int PROTOCOL_UPLOAD_IMAGE = 1;

    public ImageMessageUploadAgent(String type) {
        super(type);
    }

    @Override
    public NetTask createRequest(int protocolId) {
        NetTask request = null;
        switch (protocolId) {
            case PROTOCOL_UPLOAD_IMAGE:
                // A fresh task per call, so each upload keeps its own buffers and fields.
                request = new ImageMessageUploadRequest(1002);
                break;
        }
        return request;
    }
}
