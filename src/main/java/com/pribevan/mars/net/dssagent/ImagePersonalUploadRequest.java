/*
 * Uploads the single DSSManager buffer as a personal image. The fields carry the session key, the
 * logged-in player id from LoginMgr, and the device id, directory and file name from params[0],
 * params[1] and params[2]. The body is the buffer as is, and every outcome reaches the game as a
 * MarsPlatform personal-upload result.
 */
package com.pribevan.mars.net.dssagent;

import com.pribevan.mars.DSS.DSSManager;
import com.pribevan.mars.core.LoginMgr;
import com.pribevan.mars.core.MarsMain;
import com.pribevan.mars.core.plugin.OperationBase;
import com.pribevan.mars.platform.MarsPlatform;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Uploads DSSManager's buffer as the personal image params[1]/params[2] of params[0] (a device
 * id, or "RecentImage").
 */
public class ImagePersonalUploadRequest extends UploadTask {
    public ImagePersonalUploadRequest(int result) {
        super(result);
    }

    @Override
    protected String[] buildFields() {
        return new String[]{
                "sessionKey", DSSManager.Instance().GetSessionKey(),
                "playerId", LoginMgr.Instance().GetPlayerID(),
                "deviceId", params[0],
                "directory", params[1],
                "fileName", params[2] };
    }

    @Override
    protected byte[] buildBody() {
        // Sent unchanged; an empty buffer gives a zero-length body.
        return DSSManager.Instance().GetBuffer();
    }

    @Override
    protected void onUploadSuccess(JSONObject reply) throws JSONException {
        // Success sends "1" and the download key. A reply without downloadKey throws here and ends
        // as failure "-1" with "0" sent first.
        MarsMain.Instance().SendMessage(OperationBase.PLATFORM_MARS_AGENT, MarsPlatform.MARS_PLATFORM_MSG_IMAGE_PERSONAL_UPLOAD_RESULT,
                new String[]{ "1", reply.getString("downloadKey") });
    }

    @Override
    protected void onUploadFail(String errCode) {
        MarsMain.Instance().SendMessage(OperationBase.PLATFORM_MARS_AGENT, MarsPlatform.MARS_PLATFORM_MSG_IMAGE_PERSONAL_UPLOAD_RESULT,
                new String[]{ "0", errCode });
    }
}
