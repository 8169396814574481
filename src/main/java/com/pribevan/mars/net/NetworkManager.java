/*
 * Requests are queued in submit order, and every reply or failure goes back to the task. A task
 * whose agent allows retry gets two extra tries after an IOException. The progress dialog is
 * dismissed after a successful reply only when no other request is waiting.
 */
package com.pribevan.mars.net;

import com.pribevan.mars.core.common.utils.UjLog;
import com.pribevan.mars.core.common.utils.UjTools;
import com.pribevan.mars.core.common.utils.WaitProgress;
import com.pribevan.mars.core.net.BaseNetAgent;
import com.pribevan.mars.core.net.NetTask;
import com.pribevan.mars.net.apiagent.ApiAgent;
import com.pribevan.mars.net.dssagent.ImageMessageUploadAgent;
import com.pribevan.mars.net.dssagent.ImagePersonalUploadAgent;
import com.pribevan.mars.net.dssagent.VoiceDownloadAgent;
import com.pribevan.mars.net.dssagent.VoiceUploadAgent;
import com.pribevan.mars.net.gameagent.GameAgent;
import com.pribevan.mars.net.marsagent.MarsNetworkAgent;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Sends every request of the SDK. The agent of the given type builds the NetTask, the task builds
 * the body, and one worker thread POSTs it (in order) and hands the reply to the task: the body
 * goes to task.responseText and handleResult runs, or onError / onBadResponseCode. Tasks whose
 * buildRequestData gives null (uploads, downloads) get the open connection in handleConnection.
 */
public class NetworkManager {
    // Tries after the first one when the agent allows retry for the request.
    private static final int RETRY_COUNT = 2;

    /**
     * Created lazily by the synchronized getInstance(). The first call builds every agent.
     */
    private static NetworkManager instance;

    /**
     * Filled only in the constructor, so setAgentUrl and the send methods can only reach the seven
     * built-in agents.
     */
    private final Map<String, BaseNetAgent> agents = new HashMap<String, BaseNetAgent>();
    /**
     * A single worker means a slow or timing-out request delays every request queued behind it.
     */
    private final ExecutorService executor = Executors.newSingleThreadExecutor();
    /**
     * Counts requests that are submitted but not yet finished, including the one running. It is
     * incremented in execute and decremented in the worker's finally.
     */
    private final AtomicInteger pendingCount = new AtomicInteger(0);
    /**
     * Changed only inside the synchronized execute. The first id handed out is 1, so -1 never
     * collides with a real id.
     */
    private int lastRequestId = 0;

    public static synchronized NetworkManager getInstance() {
        if (instance == null) {
            instance = new NetworkManager();
        }
        return instance;
    }

    /**
     * Each agent starts with the URL NetworkDefine holds at this moment; later changes must come
     * through setAgentUrl.
     */
    private NetworkManager() {
        addAgent(new MarsNetworkAgent(NetworkDefine.AgentType.MarsAgent), NetworkDefine.URL_MARS_SERVICE);
        addAgent(new GameAgent(NetworkDefine.AgentType.GameAgent), NetworkDefine.URL_GAME_SERVICE);
        addAgent(new ApiAgent(NetworkDefine.AgentType.ApiAgent), NetworkDefine.URL_API_SERVICE);
        addAgent(new VoiceUploadAgent(NetworkDefine.AgentType.VoiceUploadAgent), NetworkDefine.URL_VOICE_UPLOAD_API);
        addAgent(new VoiceDownloadAgent(NetworkDefine.AgentType.VoiceDownloadAgent), NetworkDefine.URL_DSS_DOWNLOAD);
        addAgent(new ImagePersonalUploadAgent(NetworkDefine.AgentType.ImagePersonalUploadAgent), NetworkDefine.URL_IMAGE_PERSONAL_UPLOAD_API);
        addAgent(new ImageMessageUploadAgent(NetworkDefine.AgentType.ImageMessageUploadAgent), NetworkDefine.URL_IMAGE_MESSAGE_UPLOAD_API);
    }

    private void addAgent(BaseNetAgent agent, String url) {
        agent.setUrl(url);
        agents.put(agent.getType(), agent);
    }

    public boolean isConnected() {
        return UjTools.CheckNetworkConnection();
    }

    /**
     * An unknown agent type is ignored without logging.
     */
    public void setAgentUrl(String agentType, String url) {
        BaseNetAgent agent = agents.get(agentType);
        if (agent != null) {
            agent.setUrl(url);
        }
    }

    /**
     * Params may be null or hold non-String values (their toString is sent). Returns the request
     * id, or -1 when the agent has no request for protocolId.
     */
    public int sendRequest(String agentType, int protocolId, Object... params) {
        BaseNetAgent agent = agents.get(agentType);
        if (agent == null) {
            UjLog.LogErr("NetworkManager : unknown agent " + agentType);
            return -1;
        }
        NetTask task = agent.createRequest(protocolId);
        // A null task, meaning no request for this protocol, is turned into -1 by execute.
        return execute(agent, task, protocolId, toStrings(params));
    }

    public int sendAdditionalProtocol(String agentType, int protocolId, int cmd, String[] data) {
        BaseNetAgent agent = agents.get(agentType);
        if (agent == null) {
            UjLog.LogErr("NetworkManager : unknown agent " + agentType);
            return -1;
        }
        NetTask task = agent.createAdditionalRequest(protocolId, cmd);
        // The task's command is cmd here, not protocolId as in sendRequest.
        return execute(agent, task, cmd, toStrings(data));
    }

    /**
     * Nulls become "" and other values use toString; for example {5, null, "a"} gives {"5", "",
     * "a"}. A null array gives an empty array.
     */
    private String[] toStrings(Object[] params) {
        if (params == null) {
            return new String[0];
        }
        String[] result = new String[params.length];
        for (int i = 0; i < params.length; i++) {
            result[i] = params[i] == null ? "" : params[i].toString();
        }
        return result;
    }

    /**
     * Synchronized so the id increment and the agent's retry-flag read cannot interleave between
     * callers.
     */
    private synchronized int execute(BaseNetAgent agent, final NetTask task, int command, String[] params) {
        if (task == null) {
            UjLog.LogErr("NetworkManager : no request " + command + " on " + agent.getType());
            return -1;
        }
        task.params = params;
        task.command = command;
        // A URL or method set by the agent's createRequest is kept; only missing values are
        // defaulted.
        if (task.requestUrl == null) {
            task.requestUrl = agent.getUrl();
        }
        if (task.requestMethod == null) {
            task.requestMethod = "POST";
        }
        // The flag belongs to the agent and the next createRequest resets it, so read it now.
        task.retryCount = agent.isRetryEnabled() ? RETRY_COUNT : 0;
        final int requestId = ++lastRequestId;
        // Incremented before submission, so the worker always sees its own request in the count.
        pendingCount.incrementAndGet();
        executor.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    perform(task);
                } catch (RuntimeException e) {
                    UjLog.LogErr("NetworkManager : request " + task.command + " failed", e);
                } finally {
                    pendingCount.decrementAndGet();
                }
            }
        });
        return requestId;
    }

    private void perform(NetTask task) {
        // The body is built once, and each retry resends the same string.
        String body = task.buildRequestData();
        // The same value, in milliseconds, is used as both the connect timeout and the read
        // timeout.
        int timeout = UjTools.GetIntResource("timeout");
        // Total attempts are 1 plus retryCount: three with retry enabled, one without.
        int triesLeft = task.retryCount;
        while (true) {
            HttpURLConnection connection = null;
            try {
                connection = (HttpURLConnection) new URL(task.requestUrl).openConnection();
                connection.setConnectTimeout(timeout);
                connection.setReadTimeout(timeout);
                connection.setRequestMethod(task.requestMethod);
                // For a null body, the task drives the connection itself. No response code is
                // recorded, the progress dialog is not dismissed, and exceptions from it follow
                // the same catch paths.
                if (body == null) {
                    task.handleConnection(connection);
                    return;
                }
                byte[] bytes = body.getBytes("UTF-8");
                connection.setDoOutput(true);
                connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
                // Fixed-length mode sends the exact byte count as Content-Length without buffering
                // the body.
                connection.setFixedLengthStreamingMode(bytes.length);
                OutputStream out = connection.getOutputStream();
                out.write(bytes);
                out.close();

                task.responseCode = connection.getResponseCode();
                // Any status other than 200 ends the request with onBadResponseCode and is never
                // retried.
                if (task.responseCode != HttpURLConnection.HTTP_OK) {
                    task.onBadResponseCode(task.requestUrl, task.responseCode);
                    return;
                }
                task.responseText = readAll(connection.getInputStream());
                task.handleResult();
                // A reply may queue the next request (e.g. login after one-click), whose
                // progress dialog must stay.
                if (pendingCount.get() <= 1) {
                    WaitProgress.Instance().DismissProgress();
                }
                return;
            } catch (MalformedURLException e) {
                // A malformed URL fails at once, without retry.
                task.malFormedUrl = true;
                task.exception = e.toString();
                task.onError(task.requestUrl);
                return;
            } catch (IOException e) {
                task.exception = e.toString();
                if (triesLeft > 0) {
                    triesLeft--;
                    task.connectTimeoutRetry = true;
                    UjLog.LogWarn("NetworkManager : retry request " + task.command + ", " + e);
                    continue;
                }
                // SocketTimeoutException is a subclass of InterruptedIOException, so it must be
                // tested first to set timeOut rather than interrupted.
                if (e instanceof SocketTimeoutException) {
                    task.timeOut = true;
                } else if (e instanceof InterruptedIOException) {
                    task.interrupted = true;
                } else {
                    task.ioError = true;
                }
                task.onError(task.requestUrl);
                return;
            } finally {
                // The finally block also runs on continue, so each attempt's connection is closed
                // before the next one opens.
                if (connection != null) {
                    connection.disconnect();
                }
            }
        }
    }

    /**
     * Reads the whole stream into memory in 4096-byte chunks until end of stream, closes it and
     * decodes the bytes as UTF-8. An exception while reading leaves the stream open.
     */
    public static String readAll(InputStream in) throws IOException {
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        byte[] chunk = new byte[4096];
        int n;
        while ((n = in.read(chunk)) != -1) {
            buffer.write(chunk, 0, n);
        }
        in.close();
        return buffer.toString("UTF-8");
    }
}
