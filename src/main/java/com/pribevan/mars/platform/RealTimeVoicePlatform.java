/*
 * Exposes host-info and recent-image operations as static calls that forward to HostInfoManager
 * and NetworkManager, next to a lazily created singleton whose DoMessageProcess invokes a handler
 * looked up by string action code through reflection.
 */
package com.pribevan.mars.platform;

import com.pribevan.mars.hostinfo.HostInfoManager;
import com.pribevan.mars.net.NetworkDefine;
import com.pribevan.mars.net.NetworkManager;
import com.pribevan.mars.net.marsagent.MarsNetworkAgent;

import java.lang.reflect.Method;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public class RealTimeVoicePlatform {

    /* message process */
    // constant
    public static String REAL_TIME_VOICE_PLATFORM_SEND_HOST_INFO = "1";
    public static String REAL_TIME_VOICE_PLATFORM_SYNC_ALL_HOST_INFO = "2";
    public static String REAL_TIME_VOICE_PLATFORM_COMMIT_INFO_RESULT = "3";
    public static String REAL_TIME_VOICE_PLATFORM_DELETE_RECENT_IMAGE_RESULT = "4";

    // process
    private Map<String, Method> methodMap = Collections.synchronizedMap(new HashMap<String, Method>());

    private static RealTimeVoicePlatform instance;

    // interface
    public interface MessageProcess {
    }

    public static MessageProcess Callback;

    // instance
    public static RealTimeVoicePlatform Instance() {
        if (instance == null) {
            // Created on first call with no locking.
            instance = new RealTimeVoicePlatform();
        }

        return instance;
    }

    /**
     * Looks up the method for action and invokes it on the singleton with args as its single
     * argument; any failure, including a lookup that finds nothing, is caught and printed rather
     * than thrown.
     */
    public void DoMessageProcess(String action, String[] args) {
        try {
            Object[] methodArgs = { args };

            // invoke method
            methodMap.get(action).invoke(Instance(), methodArgs);

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static void SyncAllHostInfo() {
        HostInfoManager.instance().syncAllHostInfo();
    }

    public static void CheckHostInfo(String host) {
        HostInfoManager.instance().checkHostInfo(host);
    }

    public static void CommitHostInfo(String host, String speed) {
        HostInfoManager.instance().commitHostInfo(host, speed);
    }

    public static void DeleteRecentImage(String fileInfo)
    {
        // fileInfo must split into exactly two parts, which become the request's two arguments:
        // "a/b" sends a and b, while "a/b/c" or "ab" returns silently; split drops trailing
        // empties, so "a/" also returns, but "/b" sends an empty first part.
        String[] pathParts = fileInfo.split("/");
        if(pathParts.length != 2) return;

        NetworkManager.getInstance().sendRequest(NetworkDefine.AgentType.MarsAgent, MarsNetworkAgent.PROTOCOL_DELETE_RECENT_IMAGE, new String[]{pathParts[0], pathParts[1]});
    }

    /* message process end */
}
