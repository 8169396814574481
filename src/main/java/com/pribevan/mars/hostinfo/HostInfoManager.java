/*
 * Caches the real-time-voice host info and answers requests for it, either from the cache or by
 * asking the Mars server. The server replies come back through onHostInfoReply and onCommitReply,
 * which update the cache and report the outcome to the voice platform module. Cache reads and
 * writes lock the map.
 */
package com.pribevan.mars.hostinfo;

import com.pribevan.mars.core.MarsMain;
import com.pribevan.mars.core.plugin.OperationBase;
import com.pribevan.mars.net.NetworkDefine;
import com.pribevan.mars.net.NetworkManager;
import com.pribevan.mars.net.marsagent.MarsNetworkAgent;
import com.pribevan.mars.platform.RealTimeVoicePlatform;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Keeps the real-time-voice host info (host -> info text) that the Mars server holds, and sends
 * the results to RealTimeVoicePlatform's messages on its module, PLATFORM_REAL_TIME_VOICE_AGENT.
 */
public class HostInfoManager {
    public static final String CHANNEL = OperationBase.PLATFORM_REAL_TIME_VOICE_AGENT;

    /**
     * Created lazily by the synchronized instance().
     */
    private static HostInfoManager instance;

    /**
     * Maps host to its info text; every access is inside synchronized(hostInfos).
     */
    private final Map<String, String> hostInfos = new HashMap<String, String>();

    public static synchronized HostInfoManager instance() {
        if (instance == null) {
            instance = new HostInfoManager();
        }
        return instance;
    }

    /**
     * Asks the server for every host (PROTOCOL_REQUEST_HOST_INFO with an empty host).
     */
    public void syncAllHostInfo() {
        // An empty host asks for every entry; onHostInfoReply relies on the same empty value to
        // report them all together.
        NetworkManager.getInstance().sendRequest(NetworkDefine.AgentType.MarsAgent, MarsNetworkAgent.PROTOCOL_REQUEST_HOST_INFO, new String[]{ "" });
    }

    /**
     * Sends the known info of host at once, or asks the server for it.
     */
    public void checkHostInfo(String host) {
        String info;
        // Only the lookup holds the lock; the message and request go out after it is released.
        synchronized (hostInfos) {
            info = hostInfos.get(host);
        }
        if (info != null) {
            // A cached host is answered at once, without a server round trip.
            sendHostInfo(host, info);
            return;
        }
        NetworkManager.getInstance().sendRequest(NetworkDefine.AgentType.MarsAgent, MarsNetworkAgent.PROTOCOL_REQUEST_HOST_INFO, new String[]{ host });
    }

    public void commitHostInfo(String host, String speed) {
        // The cache is not touched here; onCommitReply stores the speed only when the server
        // reports success.
        NetworkManager.getInstance().sendRequest(NetworkDefine.AgentType.MarsAgent, MarsNetworkAgent.PROTOCOL_COMMIT_HOST_INFO, new String[]{ host, speed });
    }

    /**
     * Stores the reply of PROTOCOL_REQUEST_HOST_INFO and reports it: the one host asked for, or all of them.
     */
    public void onHostInfoReply(String host, JSONObject hostInfo) throws JSONException {
        // Every key in the reply is merged into the cache, overwriting older values, even when
        // only one host was asked for.
        Iterator<String> iter = hostInfo.keys();
        synchronized (hostInfos) {
            while (iter.hasNext()) {
                String key = iter.next();
                hostInfos.put(key, hostInfo.getString(key));
            }
        }
        // host must be non-null. An empty host sends the whole reply JSON as one argument.
        if (host.equals("")) {
            MarsMain.Instance().SendMessage(CHANNEL, RealTimeVoicePlatform.REAL_TIME_VOICE_PLATFORM_SYNC_ALL_HOST_INFO, new String[]{ hostInfo.toString() });
        } else {
            // A host missing from the reply is reported with info "".
            sendHostInfo(host, hostInfo.optString(host, ""));
        }
    }

    public void onCommitReply(String host, String speed, boolean success) {
        if (success) {
            synchronized (hostInfos) {
                hostInfos.put(host, speed);
            }
        }
        // The first argument is "1" on success and "0" on failure, followed by the host.
        MarsMain.Instance().SendMessage(CHANNEL, RealTimeVoicePlatform.REAL_TIME_VOICE_PLATFORM_COMMIT_INFO_RESULT, new String[]{ success ? "1" : "0", host });
    }

    private void sendHostInfo(String host, String info) {
        MarsMain.Instance().SendMessage(CHANNEL, RealTimeVoicePlatform.REAL_TIME_VOICE_PLATFORM_SEND_HOST_INFO, new String[]{ host, info });
    }
}
