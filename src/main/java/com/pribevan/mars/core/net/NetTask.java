/*
 * Base for one HTTP request's outcome: a subclass builds the request body, processes the result
 * and reacts to network and status-code failures through the abstract hooks. The request details
 * and failure flags are public fields that the code running the request fills in before calling
 * onError, onBadResponseCode, handleConnection or handleResult. onError and onBadResponseCode log
 * the failure and close the shared WaitProgress dialog; the subclass hook runs before that for
 * network errors and after it for bad status codes.
 */
package com.pribevan.mars.core.net;

import com.pribevan.mars.core.common.utils.UjLog;
import com.pribevan.mars.core.common.utils.UjTools;
import com.pribevan.mars.core.common.utils.WaitProgress;

import java.net.HttpURLConnection;

// Request的時候 想要做的事 放這裡面
public abstract class NetTask {
    public String responseText;
    public String requestUrl;
    public String requestMethod;
    public int command;
    public String[] params;         // 請求的參數
    public int retryCount;

    public String message = "";
    public abstract void onNetworkError(String url);
    public abstract void onBadResponse(String url, int responseCode);
    public abstract void processResult();
    public abstract String buildRequestData();
    /**
     * Always replaced by the constructor, the only one, so each subclass must pass its own value
     * through super(int).
     */
    public int resultCode = 1002;
    public String exception = "";
    public int responseCode = -1;
    /**
     * timeOut, malFormedUrl, ioError and interrupted each add a log pair in onError and count for
     * hasError; connectTimeoutRetry only picks the second timeout warning.
     */
    public boolean timeOut = false;
    public boolean malFormedUrl = false;
    public boolean ioError = false;
    public boolean interrupted = false;
    public boolean connectTimeoutRetry = false;

    public NetTask(int result){
        resultCode = result;
    }

    public String getParam(int index, String defaultValue){
        String param = "";
        // Indexes at or past the end fall back to defaultValue, e.g. params {"a"} with index 1
        // gives the default; params must be set first, and a negative index is not caught by this
        // check.
        if(index < params.length){
            param = params[index];
        }else{
            param = defaultValue;
        }
        return param;
    }
    public void handleResult(){
        processResult();
    }
    public void handleConnection(HttpURLConnection connection){
        onDownloadProcess(connection);
    }
    public void onError(String url)
    {
        // The subclass reacts first, before the logging and dialog changes below.
        onNetworkError(url);

        if (timeOut)
        {
            UjLog.LogErr("!!!!! timeOut Error, cmd = " + this.command);
            UjLog.LogErr("!!!!! exception = " + exception);
        }
        if (malFormedUrl)
        {
            UjLog.LogErr("!!!!! malFormedURL Error, cmd = " + this.command);
            UjLog.LogErr("!!!!! exception = " + exception);
        }
        if (ioError)
        {
            UjLog.LogErr("!!!!! ioException Error, cmd = " + this.command);
            UjLog.LogErr("!!!!! exception = " + exception);
        }
        if (interrupted)
        {
            UjLog.LogErr("!!!!! interrupted Error, cmd = " + this.command);
            UjLog.LogErr("!!!!! exception = " + exception);
        }

        // timeOut wins over connectTimeoutRetry: both show the connect-timeout string with suffix
        // (1) or (2), hide the progress and dismiss it after 3000; any other error dismisses at
        // once.
        if (timeOut)
        {
            WaitProgress.Instance().SetWarningMessage(UjTools.GetStringResource("RequestHttpConnectTimeout") + "(1)");
            WaitProgress.Instance().HideProgress();
            WaitProgress.Instance().DelayDismissProgress(3000);
        }
        else if(connectTimeoutRetry)
        {
            WaitProgress.Instance().SetWarningMessage(UjTools.GetStringResource("RequestHttpConnectTimeout") + "(2)");
            WaitProgress.Instance().HideProgress();
            WaitProgress.Instance().DelayDismissProgress(3000);
        }
        else
        {
            WaitProgress.Instance().DismissProgress();
        }
    }
    protected void onServiceError()
    {
        UjLog.LogWarn("OnServiceError, cmd = " + this.command);
    }
    public void onBadResponseCode(String url, int responseCode)
    {
        UjLog.LogErr("!!!!! ResponseCode Error, cmd = " + this.command + ", code = " + responseCode + ", url = " + url);
        // Only 502 Bad Gateway gets a server-busy toast; every bad code still dismisses the dialog
        // and then reaches onBadResponse.
        if(responseCode == HttpURLConnection.HTTP_BAD_GATEWAY){
            UjTools.SafeToast(UjTools.GetStringResource("ServerIsBusy") + " : " + responseCode);
        }
        WaitProgress.Instance().DismissProgress();

        onBadResponse(url, responseCode);
    }
    public void onDownloadProcess(HttpURLConnection connection)
    {
        // Subclasses that read the connection through handleConnection must override this; the
        // default only logs.
        UjLog.LogWarn("Please overwrite OnDownloadProcess, When extends NetTaskHandlerBase");
    }
    public boolean hasError()
    {
        // connectTimeoutRetry is left out, so a task with only that flag set reports no error.
        return timeOut || malFormedUrl || ioError || interrupted;
    }
}
