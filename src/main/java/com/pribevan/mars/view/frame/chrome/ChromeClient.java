/*
 * Shows the web page's permission requests in a dialog and handles file-chooser requests by
 * storing the page's callback in static fields and starting UJFileChooserActivity. The static
 * getters and clear methods let other code read a pending callback and reset it once it has been
 * answered. The fields are static, so every ChromeClient instance shares them, and only one
 * pending chooser request is kept at a time.
 */
package com.pribevan.mars.view.frame.chrome;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.text.TextUtils;
import android.webkit.PermissionRequest;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

import androidx.annotation.RequiresApi;

import com.pribevan.mars.core.MarsMain;
import com.pribevan.mars.core.common.utils.UjLog;
import com.pribevan.mars.view.frame.UJFileChooserActivity;

public class ChromeClient extends WebChromeClient {
    @Override
    @RequiresApi(Build.VERSION_CODES.LOLLIPOP)
    public void onPermissionRequest(final PermissionRequest permissionRequest) {
        UjLog.LogInfo("onPermissionRequest"+permissionRequest.toString());

        // The dialog must be built and shown on the UI thread and attached to the activity held by
        // MarsMain, so all dialog work runs through runOnUiThread.
        MarsMain.Instance().GetActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // The same resources array is shown in the message and later granted, so the user
                // grants exactly the resources listed.
                final String[] resources = permissionRequest.getResources();
                new AlertDialog.Builder(MarsMain.Instance().GetActivity())
                        .setTitle(String.valueOf(permissionRequest.getOrigin()))
                        .setMessage(TextUtils.join("\n", resources))
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Grants every requested resource at once; the dialog offers no
                                // way to grant only some of them.
                                permissionRequest.grant(resources);
                            }
                        })
                        .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                permissionRequest.deny();
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                // Dismissing the dialog with back or an outside tap also denies,
                                // so the request is always either granted or denied.
                                permissionRequest.deny();
                            }
                        })
                        .show();
            }
        });
    }

    @Override
    public void onPermissionRequestCanceled(PermissionRequest request) {
        super.onPermissionRequestCanceled(request);
    }

    @Override
    @RequiresApi(Build.VERSION_CODES.LOLLIPOP)
    //Android5.0 使用filechooser
    public boolean onShowFileChooser(WebView webView, ValueCallback<Uri[]> filePathCallback, WebChromeClient.FileChooserParams fileChooserParams) {
        // Returning false tells the WebView that no chooser was shown, so file upload is turned
        // off below Android 5.0.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) { // Android 4.4 的版本要禁用檔案上傳功能

            return false;
        }
        // Any earlier single-Uri callback is answered with null before it is dropped, so that the
        // request it belongs to ends instead of staying pending.
        if (fileCallback != null) {
            fileCallback.onReceiveValue(null);
            fileCallback = null;
        }
        fileCallbackArray = filePathCallback;
        fileIntent = fileChooserParams.createIntent();



        MarsMain.Instance().GetActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Intent intent = new Intent(MarsMain.Instance().GetActivity(), UJFileChooserActivity.class);
                MarsMain.Instance().GetActivity().startActivity(intent);
            }
        });


        // Returning true commits this client to later passing a result, or null, to
        // filePathCallback through the stored fileCallbackArray.
        return true;
    }

    @Override
    public void onProgressChanged(WebView view, int newProgress) {
        super.onProgressChanged(view, newProgress);
    }

    public static ValueCallback<Uri> getFileCallback() {
        return fileCallback;
    }

    public static void clearFileCallback(){
        fileCallback = null;
    }

    public static ValueCallback<Uri[]> getFileCallbackArray() {
        return fileCallbackArray;
    }

    public static void clearFileCallbackArray() {
        fileCallbackArray = null;
    }

    public static ValueCallback<String[]> getStringArrayCallback() {
        return stringArrayCallback;
    }

    public static void clearStringArrayCallback(){
        stringArrayCallback = null;
    }

    public static void clearFileIntent() {
        fileIntent = null;
    }


    /**
     * Static fields hold at most one pending callback of each kind, and they are shared with
     * whatever reads them through the getters.
     */
    private static ValueCallback<Uri> fileCallback;
    private static ValueCallback<Uri[]> fileCallbackArray;
    private static ValueCallback<String[]> stringArrayCallback;
    private static Intent fileIntent;

}
