/*
 * Turns protocol id 1 into a new ImagePersonalUploadRequest and returns null for any other id, so
 * callers must handle a missing task for unknown ids.
 */
package com.pribevan.mars.net.dssagent;

import com.pribevan.mars.core.net.BaseNetAgent;
import com.pribevan.mars.core.net.NetTask;

/**
 * Uploads a personal image (id 1 {deviceId, directory, fileName}, bytes in DSSManager's buffer).
 */
public class ImagePersonalUploadAgent extends BaseNetAgent {
    public static final int PROTOCOL_UPLOAD_IMAGE = 1;

    public ImagePersonalUploadAgent(String type) {
        super(type);
    }

    @Override
    public NetTask createRequest(int protocolId) {
        NetTask request = null;
        switch (protocolId) {
            case PROTOCOL_UPLOAD_IMAGE:
                request = new ImagePersonalUploadRequest(1002);
                break;
        }
        return request;
    }
}
