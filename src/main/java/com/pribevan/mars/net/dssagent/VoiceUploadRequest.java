/*
 * Uploads a recorded voice file found at params[0]/params[1]. buildFields opens the file and
 * derives mode and index from its name, and buildBody reads the whole file. On success the file is
 * copied into the DSS folder under the download key's last segment and the key is recorded. The
 * game then gets a personal or message upload result, chosen by mode.
 */
package com.pribevan.mars.net.dssagent;

import com.pribevan.mars.DSS.DSSManager;
import com.pribevan.mars.core.LoginMgr;
import com.pribevan.mars.core.MarsMain;
import com.pribevan.mars.core.common.utils.UjLog;
import com.pribevan.mars.core.plugin.OperationBase;
import com.pribevan.mars.platform.MarsPlatform;
import com.pribevan.mars.recordofvoice.VoiceRecorder;

import java.io.File;
import java.io.IOException;
import java.io.DataInputStream;
import java.io.FileInputStream;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Uploads params[0]/params[1]. The file name tells the mode and, for a personal voice, the index:
 * "2_<playerId>_<millis>.m4a" or "1_<index>_<playerId>..._<millis>.m4a" (VoiceRecorder).
 * On success the file is kept in the DSS folder under its download key, so it plays without a
 * download.
 */
public class VoiceUploadRequest extends UploadTask {
    /**
     * Set by buildFields and read by buildBody and onUploadSuccess.
     */
    private File file;
    /**
     * Defaults to message mode, so any name without the personal-mode prefix counts as a message
     * voice with index "0".
     */
    private int mode = VoiceRecorder.MESSAGE_VOICE_MODE;

    public VoiceUploadRequest(int result) {
        super(result);
    }

    @Override
    protected String[] buildFields() {
        file = new File(params[0], params[1]);
        // For the personal form "1_<index>_..." the first part selects personal mode, and the
        // second part, for example "3" in "1_3_...", is sent as the index.
        String[] nameParts = params[1].split("_");
        String index = "0";
        if (nameParts[0].equals(Integer.toString(VoiceRecorder.PERSONAL_VOICE_MODE))) {
            mode = VoiceRecorder.PERSONAL_VOICE_MODE;
            index = nameParts[1];
        }
        return new String[]{
                "sessionKey", DSSManager.Instance().GetSessionKey(),
                "playerId", LoginMgr.Instance().GetPlayerID(),
                "fileName", params[1],
                "mode", Integer.toString(mode),
                "index", index };
    }

    @Override
    protected byte[] buildBody() throws IOException {
        // The array is sized from file.length() and readFully fills it exactly. If the file is
        // shorter, readFully throws EOFException, which UploadTask reports as an I/O error.
        byte[] body = new byte[(int) file.length()];
        DataInputStream in = new DataInputStream(new FileInputStream(file));
        try {
            in.readFully(body);
        } finally {
            // finally closes the stream even when readFully throws.
            in.close();
        }
        return body;
    }

    @Override
    protected void onUploadSuccess(JSONObject reply) throws JSONException {
        String downloadKey = reply.getString("downloadKey");
        String[] keyParts = downloadKey.split("/");
        File localPath = MarsMain.Instance().GetContext().getExternalFilesDir(DSSManager.FolderName);
        try {
            // The copy and the key record are best effort: any exception is only logged, and the
            // success message below is still sent with the key.
            DSSManager.Instance().CopyFile(file, new File(localPath, keyParts[keyParts.length - 1]));
            DSSManager.Instance().WriteDownloadKeyToKeyMap(downloadKey);
        } catch (Exception e) {
            UjLog.LogErr(getClass().getSimpleName(), e);
        }
        MarsMain.Instance().SendMessage(OperationBase.PLATFORM_MARS_AGENT, resultMessage(), new String[]{ "1", downloadKey });
    }

    @Override
    protected void onUploadFail(String errCode) {
        MarsMain.Instance().SendMessage(OperationBase.PLATFORM_MARS_AGENT, resultMessage(), new String[]{ "0", errCode });
    }

    private String resultMessage() {
        // Chooses the message for success and failure alike, using the mode buildFields found.
        return mode == VoiceRecorder.PERSONAL_VOICE_MODE
                ? MarsPlatform.MARS_PLATFORM_MSG_VOICE_PERSONAL_UPLOAD_RESULT
                : MarsPlatform.MARS_PLATFORM_MSG_VOICE_MESSAGE_UPLOAD_RESULT;
    }
}
