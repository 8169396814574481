/*
 * Shared flow for DSS uploads. buildRequestData folds the subclass's fields into the URL as a
 * query. onDownloadProcess then asks the subclass for the body, streams it with a fixed length,
 * checks for HTTP 200 and reads the reply text, and processResult parses the JSON status and calls
 * onUploadSuccess or onUploadFail. Network, timeout, bad-status and parse failures all end in
 * onUploadFail, so a subclass reports every outcome through those two hooks.
 */
package com.pribevan.mars.net.dssagent;

import com.pribevan.mars.core.common.utils.UjLog;
import com.pribevan.mars.core.net.NetTask;
import com.pribevan.mars.net.NetworkManager;

import java.io.IOException;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URLEncoder;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A DSS upload: POST to the agent URL with the fields as query parameters and the file bytes as
 * the body (application/octet-stream). The reply is plain JSON {"status":"0", ...}.
 */
public abstract class UploadTask extends NetTask {
    public UploadTask(int result) {
        super(result);
    }

    /** The query fields, name and value in turn. */
    protected abstract String[] buildFields();

    /**
     * Called after buildFields, so it may use state that buildFields set. An IOException thrown
     * here is caught in onDownloadProcess and treated as an I/O error.
     */
    protected abstract byte[] buildBody() throws IOException;

    /**
     * A JSONException thrown here is caught by processResult and reported as failure "-1".
     */
    protected abstract void onUploadSuccess(JSONObject reply) throws JSONException;

    /**
     * errCode is the reply's non-zero status, the HTTP code from onBadResponse as a string, or
     * "-1" from onNetworkError and parse errors.
     */
    protected abstract void onUploadFail(String errCode);

    /**
     * Adds the fields to requestUrl and returns null, so NetworkManager hands the connection to
     * onDownloadProcess.
     */
    @Override
    public String buildRequestData() {
        String[] fields = buildFields();
        StringBuilder query = new StringBuilder(requestUrl);
        try {
            // Pairs are read two at a time, and i + 1 < length drops a trailing unpaired name. For
            // example, {"a","1","b","2"} appends ?a=1&b=2. The first separator is always '?', so
            // requestUrl is expected to hold no query yet.
            for (int i = 0; i + 1 < fields.length; i += 2) {
                query.append(i == 0 ? "?" : "&");
                query.append(URLEncoder.encode(fields[i], "UTF-8"));
                query.append("=");
                query.append(URLEncoder.encode(fields[i + 1], "UTF-8"));
            }
        } catch (UnsupportedEncodingException e) {
            // UTF-8 is supported on every Java platform, so this path only records the exception
            // text.
            exception = e.toString();
        }
        requestUrl = query.toString();
        return null;
    }

    @Override
    public void onDownloadProcess(HttpURLConnection connection) {
        try {
            byte[] body = buildBody();
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/octet-stream");
            // Streams the body without buffering it; the declared length must equal body.length
            // exactly.
            connection.setFixedLengthStreamingMode(body.length);
            OutputStream out = connection.getOutputStream();
            out.write(body);
            // Closing the stream ends the request body before getResponseCode waits for the
            // server's reply.
            out.close();

            responseCode = connection.getResponseCode();
            if (responseCode != HttpURLConnection.HTTP_OK) {
                // Any status other than 200, including other 2xx codes, takes the bad-response
                // path and the reply body is not read.
                onBadResponseCode(requestUrl, responseCode);
                return;
            }
            responseText = NetworkManager.readAll(connection.getInputStream());
            handleResult();
        } catch (SocketTimeoutException e) {
            // This catch must stay before IOException because SocketTimeoutException is a subclass
            // of it; it sets timeOut instead of ioError.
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
        try {
            JSONObject reply = new JSONObject(responseText);
            String status = reply.getString("status");
            // Any status other than "0" is passed on as the error code; for example,
            // {"status":"3"} calls onUploadFail("3").
            if (!status.equals("0")) {
                onUploadFail(status);
                return;
            }
            onUploadSuccess(reply);
        } catch (JSONException e) {
            UjLog.LogErr(getClass().getSimpleName(), e);
            // Malformed JSON, a missing status, and a JSONException from onUploadSuccess all end
            // here as "-1".
            onUploadFail("-1");
        }
    }

    @Override
    public void onNetworkError(String url) {
        onUploadFail("-1");
    }

    @Override
    public void onBadResponse(String url, int responseCode) {
        onUploadFail(Integer.toString(responseCode));
    }
}
