/*
 * Holds the agent names, the service URLs and the request/reply cipher shared by every agent. Each
 * helper reads its key or setting from the string resources on every call.
 */
package com.pribevan.mars.net;

import com.pribevan.mars.core.common.utils.UjTools;
import com.pribevan.mars.core.common.utils.Xxtea;

/**
 * Agent names, service URLs and the body cipher shared by every agent. The URLs start from the
 * string resources and LoginMgr's Set*URL calls replace them at run time. Wire format: the
 * README's "Settings" section.
 */
public class NetworkDefine {

    /**
     * One name per agent; NetworkManager keeps one agent per name.
     */
    public static class AgentType {
        /**
         * These names are the keys of NetworkManager's agent map and are passed as agentType to
         * sendRequest.
         */
        public static final String MarsAgent = "MarsAgent";
        public static final String GameAgent = "GameAgent";
        public static final String ApiAgent = "ApiAgent";
        public static final String VoiceUploadAgent = "VoiceUploadAgent";
        public static final String VoiceDownloadAgent = "VoiceDownloadAgent";
        public static final String ImagePersonalUploadAgent = "ImagePersonalUploadAgent";
        public static final String ImageMessageUploadAgent = "ImageMessageUploadAgent";
    }

    /**
     * These defaults are read once when the class loads, so the string resources must be readable
     * by then.
     */
    public static String URL_MARS_SERVICE = UjTools.GetStringResource("Mars_Service");
    /**
     * The game, API and both image URLs share the Mars_WebApi base and differ only in the appended
     * path.
     */
    public static String URL_GAME_SERVICE = UjTools.GetStringResource("Mars_WebApi") + "/game";
    public static String URL_API_SERVICE = UjTools.GetStringResource("Mars_WebApi") + "/api";
    public static String URL_DSS_DOWNLOAD = UjTools.GetStringResource("Mars_DSS_DownloadServer");
    public static String URL_VOICE_UPLOAD_API = UjTools.GetStringResource("Mars_DSS_UploadServer");
    public static String URL_IMAGE_PERSONAL_UPLOAD_API = UjTools.GetStringResource("Mars_WebApi") + "/image/personal";
    public static String URL_IMAGE_MESSAGE_UPLOAD_API = UjTools.GetStringResource("Mars_WebApi") + "/image/message";

    /**
     * The "p" field: the request JSON under XXTEA with the Mars_EncryptKey setting.
     */
    public static String En_EncryptString(String json) {
        // The key is fetched again on every call, so a changed resource takes effect on the next
        // request.
        return Xxtea.encrypt(json, UjTools.GetStringResource("Mars_EncryptKey"));
    }

    /**
     * The "e" field, the Mars_ProtoString setting.
     */
    public static String En_ProtoString() {
        return UjTools.GetStringResource("Mars_ProtoString");
    }

    /**
     * Decrypts a reply body with the same key. Gives "" when it cannot be decrypted.
     */
    public static String Decrypt_Reply(String body) {
        // The body is trimmed first, so trailing whitespace or line breaks from the HTTP reply do
        // not reach the decrypter. A null body throws here.
        return Xxtea.decrypt(body.trim(), UjTools.GetStringResource("Mars_EncryptKey"));
    }
}
