/*
 * Fetches a voice clip by key with a GET. buildRequestData keeps params[0] as downloadKey and
 * appends each key segment to the URL. onDownloadProcess streams a 200 reply into a local file and
 * records the key with DSSManager, and processResult hands the key to DSSManager for playback.
 * Every failure sends the game a voice-play error carrying the key. downloadKey links all these
 * steps, so buildRequestData must run first.
 */
package com.pribevan.mars.net.dssagent;

import com.pribevan.mars.DSS.DSSManager;
import com.pribevan.mars.core.MarsMain;
import com.pribevan.mars.core.common.utils.UjLog;
import com.pribevan.mars.core.net.NetTask;
import com.pribevan.mars.core.plugin.OperationBase;
import com.pribevan.mars.platform.MarsPlatform;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URLEncoder;

/**
 * GET <download URL>/<downloadKey>. The file is saved in the DSS folder under the key's last
 * segment, the key is listed, and the clip is played.
 */
public class VoiceDownloadRequest extends NetTask {
    /**
     * Empty until buildRequestData copies params[0]; the error messages send whatever it holds at
     * that moment.
     */
    private String downloadKey = "";

    public VoiceDownloadRequest(int result) {
        super(result);
        requestMethod = "GET";
    }

    /**
     * Adds the key to requestUrl and returns null, so NetworkManager hands the connection to
     * onDownloadProcess.
     */
    @Override
    public String buildRequestData() {
        downloadKey = params[0];
        StringBuilder path = new StringBuilder(requestUrl);
        try {
            for (String segment : downloadKey.split("/")) {
                // Each segment is encoded on its own so slashes stay path separators. URLEncoder
                // writes a space as '+', so '+' is turned into %20. Example: key "voice/a b.m4a"
                // appends /voice/a%20b.m4a.
                path.append("/").append(URLEncoder.encode(segment, "UTF-8").replace("+", "%20"));
            }
        } catch (UnsupportedEncodingException e) {
            exception = e.toString();
        }
        requestUrl = path.toString();
        return null;
    }

    @Override
    public void onDownloadProcess(HttpURLConnection connection) {
        try {
            responseCode = connection.getResponseCode();
            if (responseCode != HttpURLConnection.HTTP_OK) {
                onBadResponseCode(requestUrl, responseCode);
                return;
            }
            // Same split as the URL, so the saved name is the key's last segment, for example "a
            // b.m4a" for "voice/a b.m4a". Two keys ending in the same segment share one file.
            String[] keyParts = downloadKey.split("/");
            File localPath = MarsMain.Instance().GetContext().getExternalFilesDir(DSSManager.FolderName);
            File file = new File(localPath, keyParts[keyParts.length - 1]);
            InputStream in = connection.getInputStream();
            OutputStream out = new FileOutputStream(file);
            // Copies in 4096-byte chunks until read returns -1, so a clip of any size streams
            // without being held whole in memory.
            byte[] chunk = new byte[4096];
            int n;
            while ((n = in.read(chunk)) != -1) {
                out.write(chunk, 0, n);
            }
            out.close();
            in.close();
            // The key is recorded only after the copy finished without an exception, so
            // processResult plays a complete file.
            DSSManager.Instance().WriteDownloadKeyToKeyMap(downloadKey);
            handleResult();
        } catch (SocketTimeoutException e) {
            // This catch must stay before IOException because SocketTimeoutException is a subclass
            // of it.
            timeOut = true;
            exception = e.toString();
            onError(requestUrl);
        } catch (IOException e) {
            ioError = true;
            exception = e.toString();
            onError(requestUrl);
        }
    }

    @Override
    public void processResult() {
        // The key is listed and its file is there now, so this plays it from the DSS folder.
        DSSManager.Instance().DownloadAndPlayFile(downloadKey);
    }

    @Override
    public void onNetworkError(String url) {
        // Only the network-error path also logs; both error paths tell the game which clip failed.
        UjLog.LogErr("Voice download failed: " + downloadKey);
        MarsMain.Instance().SendMessage(OperationBase.PLATFORM_MARS_AGENT, MarsPlatform.MARS_PLATFORM_MSG_VOICE_PLAY_ERROR, new String[]{ downloadKey });
    }

    @Override
    public void onBadResponse(String url, int responseCode) {
        MarsMain.Instance().SendMessage(OperationBase.PLATFORM_MARS_AGENT, MarsPlatform.MARS_PLATFORM_MSG_VOICE_PLAY_ERROR, new String[]{ downloadKey });
    }
}
