/*
 * Builds a two-part image upload for a message on top of UploadTask. buildFields reads both
 * DSSManager buffers and sends the session key, params[0] as the player id and the thumbnail
 * length. buildBody joins the two buffers, and the JSON reply or failure becomes a MarsPlatform
 * result message for the game. buildFields must run before buildBody, since only buildFields fills
 * the two buffer fields.
 */
package com.pribevan.mars.net.dssagent;

import com.pribevan.mars.DSS.DSSManager;
import com.pribevan.mars.core.MarsMain;
import com.pribevan.mars.core.plugin.OperationBase;
import com.pribevan.mars.platform.MarsPlatform;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Uploads the thumbnail (DSSManager buffer) and the original (origin buffer) in one body,
 * thumbnail first; thumbnailSize tells where the original starts.
 */
public class ImageMessageUploadRequest extends UploadTask {
    /**
     * Captured once by buildFields and reused by buildBody, so the size sent always matches the
     * body built.
     */
    private byte[] thumbnail;
    private byte[] origin;

    public ImageMessageUploadRequest(int result) {
        super(result);
    }

    @Override
    protected String[] buildFields() {
        thumbnail = DSSManager.Instance().GetBuffer();
        origin = DSSManager.Instance().GetOriginBuffer();
        return new String[]{
                "sessionKey", DSSManager.Instance().GetSessionKey(),
                "playerId", params[0],
                "thumbnailSize", Integer.toString(thumbnail.length) };
    }

    @Override
    protected byte[] buildBody() {
        // Example: a 2000-byte thumbnail and a 30000-byte original give a 32000-byte body, with
        // the original starting at offset 2000, the thumbnailSize sent.
        byte[] body = new byte[thumbnail.length + origin.length];
        System.arraycopy(thumbnail, 0, body, 0, thumbnail.length);
        System.arraycopy(origin, 0, body, thumbnail.length, origin.length);
        return body;
    }

    @Override
    protected void onUploadSuccess(JSONObject reply) throws JSONException {
        // Success sends "1" then the thumbnail and download keys. If either key is missing,
        // getString throws, and UploadTask.processResult reports that as failure "-1".
        MarsMain.Instance().SendMessage(OperationBase.PLATFORM_MARS_AGENT, MarsPlatform.MARS_PLATFORM_MSG_IMAGE_MESSAGE_UPLOAD_RESULT,
                new String[]{ "1", reply.getString("thumbnailKey"), reply.getString("downloadKey") });
    }

    @Override
    protected void onUploadFail(String errCode) {
        MarsMain.Instance().SendMessage(OperationBase.PLATFORM_MARS_AGENT, MarsPlatform.MARS_PLATFORM_MSG_IMAGE_MESSAGE_UPLOAD_RESULT,
                new String[]{ "0", errCode });
    }
}
