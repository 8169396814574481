/*
 * Checks and requests Android runtime permissions for one captured activity and delivers outcomes
 * to a single shared callback set. Requests that still need a grant launch PermissionProxyActivity
 * for a result. For already-granted requests, the plain variants report confirmation through
 * MarsMain.SendMessage to the permission agent, while the dialog variants post directly to the
 * manager's own handler. String result codes enter through DoMessageProcess, which posts a Message
 * to a main-looper Handler; handleMessage picks a processor by message id, and that processor
 * calls the matching method on the static callbacks. Every request that takes a callback replaces
 * that static callback, so only the latest registration receives any result.
 */
package com.pribevan.mars.core.common;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;

import com.pribevan.mars.core.MarsMain;
import com.pribevan.mars.core.common.utils.UjAlertDialog;
import com.pribevan.mars.core.common.utils.UjLog;
import com.pribevan.mars.core.common.utils.UjTools;
import com.pribevan.mars.core.plugin.OperationBase;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Arrays;

public class PermissionManager {

    public static final int PERMISSION_NONE = 0;             //未請求過
    public static final int PERMISSION_PREPARE = 1;          //準備請求…
    public static final int PERMISSION_PROCESSING = 2;       //請求中…
    public static final int PERMISSION_EXIST = 3;            //已有權限
    public static final int PERMISSION_DENIE = 4;            //被禁止
    public static final int PERMISSION_CANCEL = 5;           //取消
    public static int PERMISSION_REQUEST_STATUS = PERMISSION_NONE;
    /**
     * Request code used both for the proxy activity and for the settings screen, so the activity
     * cannot tell their results apart by code.
     */
    public static final int REQUEST_ANDROID_PERMISSION = 1;

    /**
     * Payload carried in Message.obj; as a non-static inner class, each instance also references
     * the manager.
     */
    public class MessageData{
        private String[] permissions = null;
        public MessageData(String[] permissions){
            this.permissions = permissions;
        }

        public String[] getPermissions(){
            return permissions;
        }
    }

    /**
     * These ids index handlers directly, so they must stay within 0 to handlerCount - 1.
     */
    public static final int MESSAGE_ONCANCEL  = 0;
    public static final int MESSAGE_ONCONFIRM = 1;
    public static final int MESSAGE_ONDENIED  = 2;

    /**
     * String codes that DoMessageProcess maps to the MESSAGE_ ids; "1" is also what
     * already-granted requests send through MarsMain.
     */
    public static final String PERMISSION_MSG_ONCANCEL = "0";
    public static final String PERMISSION_MSG_ONCONFIRM = "1";
    public static final String PERMISSION_MSG_USRDENIED = "2";

    private final MessageHandler handler;
    public interface PermissionProcessor{
        void process(MessageData data);
    }
    /**
     * Sized to the three MESSAGE_ ids.
     */
    private static int handlerCount = 3;
    protected PermissionProcessor[] handlers;

    public interface PermissionRequestCallbacks{
        void OnConfirm(String[] permissions);  //給權限
        void OnCancel(String[] permissions);   //暫不給權限
        void OnDenied(String[] permissions);   //不給權限
    }

    /**
     * Fills every slot first; the constructor then overrides all three ids, so this runs only for
     * a slot beyond them.
     */
    protected PermissionProcessor defaultProcessor = new PermissionProcessor() {
        public void process(MessageData data) {
            UjLog.LogErr("You should override PermissionProcesser!");
        }
    };

    /**
     * Looks up GetCallback when the message is handled, not when it is posted, so whichever
     * callback was registered last receives the result.
     */
    PermissionProcessor confirmProcessor = new PermissionProcessor() {
        @Override
        public void process(MessageData data) {
            GetCallback().OnConfirm(data.getPermissions());
        }
    };

    PermissionProcessor cancelProcessor = new PermissionProcessor() {
        @Override
        public void process(MessageData data) {
            GetCallback().OnCancel(data.getPermissions());
        }
    };

    PermissionProcessor deniedProcessor = new PermissionProcessor() {
        @Override
        public void process(MessageData data) {
            GetCallback().OnDenied(data.getPermissions());
        }
    };

    private static PermissionManager instance;
    /**
     * Captured once when the singleton is built; the activity is not re-read if MarsMain's
     * activity changes later.
     */
    private static Activity activity;
    /**
     * Static and shared across all requests; each request that takes a callback overwrites it.
     */
    private static PermissionRequestCallbacks callbacks;

    public PermissionManager()
    {
        // MarsMain must already have a plugin, or GetActivity throws NullPointerException and the
        // singleton is never created.
        activity = MarsMain.Instance().GetActivity();
        handlers = new PermissionProcessor[handlerCount];
        // Every slot gets the default first, so no entry is ever null even if handlerCount exceeds
        // the named ids.
        for(int i = 0; i < handlerCount; i++)
            handlers[i] = defaultProcessor;

        handlers[MESSAGE_ONCONFIRM] = confirmProcessor;
        handlers[MESSAGE_ONCANCEL] = cancelProcessor;
        handlers[MESSAGE_ONDENIED] = deniedProcessor;

        // Set up the Handler.
        handler = new MessageHandler(this);
    }

    private static class MessageHandler extends Handler {

        // Using a weak reference means you won't prevent garbage collection
        private final WeakReference<PermissionManager> managerRef;

        public MessageHandler(PermissionManager manager) {
            // The UI thread's looper, whichever thread first asks for the manager (a reply on the network thread may).
            super(Looper.getMainLooper());
            // If the manager has been collected, queued messages are dropped in handleMessage
            // instead of being processed.
            managerRef = new WeakReference<PermissionManager>(manager);
        }

        @Override
        public void handleMessage(Message msg) {
            PermissionManager manager = managerRef.get();
            if (manager != null) {

                MessageData data = (MessageData)msg.obj;
                // msg.what is used as the array index unchecked; an id outside 0 to 2 throws
                // ArrayIndexOutOfBoundsException on the main thread.
                manager.handlers[msg.what].process(data);
            }
        }
    }

    public Handler GetHandler() {
        return handler;
    }

    public static PermissionManager Instance() {

        if(instance == null)
            instance = new PermissionManager();

        return instance;
    }

    public boolean CheckPermission(String permission){
        int result = ContextCompat.checkSelfPermission(activity, permission);

        return result == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * Stops at the first permission that is missing from the manifest, which also shows a toast,
     * or that is not granted; an empty array returns true.
     */
    public boolean CheckPermissions(@NonNull String[] permissions){
        for (String permission : permissions) {

            if(!PermissionInManifest(permission)){
                UjLog.LogErr("Pemission [" + permission + "] not found in AndroidManifest ");
                UjTools.SafeToast("Pemission [" + permission + "] not found in AndroidManifest ");
                return false;
            }

            if(!CheckPermission(permission))
                return false;
        }

        return true;
    }

    /**
     * Lazily installs callbacks that only log warnings, so the processors never see null.
     */
    public static PermissionRequestCallbacks GetCallback(){

        if(callbacks == null) {

            callbacks = new PermissionRequestCallbacks() {
                @Override
                public void OnConfirm(String[] permissions) {
                    UjLog.LogWarn("PermissionRequestCallbacks OnConfirm not Overrided");
                }

                @Override
                public void OnCancel(String[] permissions) {
                    UjLog.LogWarn("PermissionRequestCallbacks OnCancel not Overrided");
                }

                @Override
                public void OnDenied(String[] permissions) {
                    UjLog.LogWarn("PermissionRequestCallbacks OnDenied not Overrided");
                }
            };
        }

        return callbacks;
    }

    public void SendMessageToPermissionManager(int messageId, @NonNull String[] permissions){
        MessageData data = new MessageData(permissions);
        // Enqueued on the main looper, so callbacks run later on the main thread even when this is
        // called from the main thread.
        Message msg = GetHandler().obtainMessage(messageId, data);
        msg.sendToTarget();
    }

    public void DoMessageProcess(String msg, @NonNull String[] permissions){

        // Unrecognized strings keep -1 and reach the default branch; a null msg throws
        // NullPointerException at the switch.
        int code = -1;
        switch(msg)
        {
            case PERMISSION_MSG_ONCONFIRM:
                code = MESSAGE_ONCONFIRM;
                break;
            case PERMISSION_MSG_ONCANCEL:
                code = MESSAGE_ONCANCEL;
                break;
            case PERMISSION_MSG_USRDENIED:
                code = MESSAGE_ONDENIED;
                break;
        }

        switch(code){
            case MESSAGE_ONCONFIRM:
                PermissionManager.Instance().SendMessageToPermissionManager(PermissionManager.MESSAGE_ONCONFIRM, permissions);
                break;
            case MESSAGE_ONCANCEL:
                PermissionManager.Instance().SendMessageToPermissionManager(PermissionManager.MESSAGE_ONCANCEL, permissions);
                break;
            case MESSAGE_ONDENIED:
                PermissionManager.Instance().SendMessageToPermissionManager(PermissionManager.MESSAGE_ONDENIED, permissions);
                break;
            default:
                UjLog.LogErr("PermissionProocess DoMessage msg:" + msg + " , not defined");
                break;
        }
    }

    public boolean PermissionInManifest(@NonNull String permission){

        try {
            // requestedPermissions lists the uses-permission entries; any lookup exception is
            // printed and treated as "not declared".
            PackageInfo info = MarsMain.Instance().GetContext().getPackageManager().getPackageInfo(MarsMain.Instance().GetContext().getPackageName(), PackageManager.GET_PERMISSIONS);
            String[] requestPermissions = info.requestedPermissions;
            if(requestPermissions == null) {
                return false;
            }
            for(String s : requestPermissions){
                if(s.equals(permission)){
                    return true;
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return false;
    }

    public void RequestPermission(@NonNull String permission){

        if(!PermissionInManifest(permission)){
            UjLog.LogErr("Pemission [" + permission + "] not found in AndroidManifest ");
            UjTools.SafeToast("Pemission [" + permission + "] not found in AndroidManifest ");
            return;
        }

        if(!CheckPermission(permission)) {

            Intent intent = new Intent(activity, com.pribevan.mars.core.common.PermissionProxyActivity.class);
            intent.putExtra("permission", permission);
            // IsNative is true only when the plugin's class is exactly AndroidPlugin.
            intent.putExtra("IsNative", MarsMain.Instance().GetPluginType() == OperationBase.PLUGIN_NATIVE);
            activity.startActivityForResult(intent, REQUEST_ANDROID_PERMISSION);

        }else{
            // An already granted permission is confirmed through the operation rather than the
            // callbacks, and the confirmation is lost if MarsMain has no operation.
            MarsMain.Instance().SendMessage(OperationBase.PERMISSIONMANARGER_AGENT, PERMISSION_MSG_ONCONFIRM, new String[]{ permission });
        }
    }

    public void RequestPermission(@NonNull String permission, @NonNull PermissionRequestCallbacks callback){

        if(!PermissionInManifest(permission)){
            UjLog.LogErr("Pemission [" + permission + "] not found in AndroidManifest ");
            UjTools.SafeToast("Pemission [" + permission + "] not found in AndroidManifest ");
            return;
        }

        // Set only after the manifest check passes, so a rejected request leaves the previous
        // callback in place.
        callbacks = callback;

        if(!CheckPermission(permission)) {

            Intent intent = new Intent(activity, com.pribevan.mars.core.common.PermissionProxyActivity.class);
            intent.putExtra("permission", permission);
            intent.putExtra("IsNative", MarsMain.Instance().GetPluginType() == OperationBase.PLUGIN_NATIVE);
            activity.startActivityForResult(intent, REQUEST_ANDROID_PERMISSION);

        }else{
            MarsMain.Instance().SendMessage(OperationBase.PERMISSIONMANARGER_AGENT, PERMISSION_MSG_ONCONFIRM, new String[]{ permission });
        }
    }

    public void RequestPermissions(@NonNull String[] permissions){

        ArrayList<String> list = new ArrayList<>();

        for (String permission : permissions) {

            if(!PermissionInManifest(permission)){
                UjLog.LogErr("Pemission [" + permission + "] not found in AndroidManifest ");
                UjTools.SafeToast("Pemission [" + permission + "] not found in AndroidManifest ");
                // A single undeclared permission aborts the whole request, and no callback or
                // message is sent.
                return;
            }

            if (!CheckPermission(permission))
                list.add(permission);
        }

        // Only the ungranted subset goes to the proxy, in the "permissions" extra; for example,
        // with CAMERA granted, a request for CAMERA and RECORD_AUDIO sends only RECORD_AUDIO.
        if(list.size() > 0){
            String[] newPermissions = new String[list.size()];
            list.toArray(newPermissions);
            Intent intent = new Intent(activity, com.pribevan.mars.core.common.PermissionProxyActivity.class);
            intent.putExtra("permissions", newPermissions);
            intent.putExtra("IsNative", MarsMain.Instance().GetPluginType() == OperationBase.PLUGIN_NATIVE);
            activity.startActivityForResult(intent, REQUEST_ANDROID_PERMISSION);

        }else{
            // When everything is already granted, the full original array is confirmed.
            MarsMain.Instance().SendMessage(OperationBase.PERMISSIONMANARGER_AGENT, PERMISSION_MSG_ONCONFIRM, permissions);
        }
    }

    public void RequestPermissions(@NonNull String[] permissions, @NonNull PermissionRequestCallbacks callback){
        RequestPermissions(permissions, callback, (MarsMain.Instance().GetPluginType() == OperationBase.PLUGIN_NATIVE));
    }

    public void RequestPermissions(@NonNull String[] permissions, @NonNull PermissionRequestCallbacks callback, boolean isNative){

        ArrayList<String> list = new ArrayList<>();
        // Unlike the single-permission overload, the callback is replaced before the manifest
        // checks, so it is replaced even when the request aborts.
        callbacks = callback;

        for (String permission : permissions) {

            if(!PermissionInManifest(permission)){
                UjLog.LogErr("Pemission [" + permission + "] not found in AndroidManifest ");
                UjTools.SafeToast("Pemission [" + permission + "] not found in AndroidManifest ");
                return;
            }

            if (!CheckPermission(permission))
                list.add(permission);
        }

        if(list.size() > 0){
            String[] newPermissions = new String[list.size()];
            list.toArray(newPermissions);
            Intent intent = new Intent(activity, com.pribevan.mars.core.common.PermissionProxyActivity.class);
            intent.putExtra("permissions", newPermissions);
            // The caller's flag overrides the plugin type here.
            intent.putExtra("IsNative", isNative);
            activity.startActivityForResult(intent, REQUEST_ANDROID_PERMISSION);

        }else{
            MarsMain.Instance().SendMessage(OperationBase.PERMISSIONMANARGER_AGENT, PERMISSION_MSG_ONCONFIRM, permissions);
        }
    }

    public void RequestPermissionByDialog(@NonNull String permission, @NonNull String msg, @NonNull PermissionRequestCallbacks callback){

        if(!PermissionInManifest(permission)){
            UjLog.LogErr("Pemission [" + permission + "] not found in AndroidManifest ");
            UjTools.SafeToast("Pemission [" + permission + "] not found in AndroidManifest ");
            return;
        }

        callbacks = callback;
        // When the permission is missing, the msg dialog is shown first; confirming launches the
        // proxy with IsNative always true, and cancelling posts MESSAGE_ONCANCEL through the
        // handler.
        if(!CheckPermission(permission)){
            UjLog.LogInfo("[RequestPermissionByDialog] Need Request Permission (shouldShow): " + permission);
            UjAlertDialog.Event e = new UjAlertDialog.Event(){

                @Override
                public void OnConfirm() {

                    Intent intent = new Intent(activity, com.pribevan.mars.core.common.PermissionProxyActivity.class);
                    intent.putExtra("permission", permission);
                    intent.putExtra("IsNative", true);
                    activity.startActivityForResult(intent, REQUEST_ANDROID_PERMISSION);
                }

                @Override
                public void OnCancel() {
                    Instance().SendMessageToPermissionManager(PermissionManager.MESSAGE_ONCANCEL, new String[]{permission});
                }
            };

            UjAlertDialog.Instance().Create(msg, e);

        }else{
            // Unlike RequestPermission, an already granted permission is confirmed straight to the
            // callbacks through the handler, with no operation involved.
            Instance().SendMessageToPermissionManager(PermissionManager.MESSAGE_ONCONFIRM, new String[]{permission});
        }
    }

    public void RequestPermissionsByDialog(@NonNull String[] permissions, @NonNull String msg, @NonNull PermissionRequestCallbacks callback) {

        ArrayList<String> list = new ArrayList<>();
        callbacks = callback;

        UjLog.LogInfo("[RequestPermissionsByDialog] CheckPermission : " + Arrays.toString(permissions));
        for (String permission : permissions) {
            if(!PermissionInManifest(permission)){
                UjLog.LogErr("Pemission [" + permission + "] not found in AndroidManifest ");
                UjTools.SafeToast("Pemission [" + permission + "] not found in AndroidManifest ");
                return;
            }

            if(!CheckPermission(permission))
                list.add(permission);
        }

        if(list.size() > 0 ) {

            UjLog.LogInfo("[RequestPermissionsByDialog]Need Request Permission (shouldShow): " + list.toString());

            UjAlertDialog.Event e = new UjAlertDialog.Event() {

                @Override
                public void OnConfirm() {
                    // The ungranted list is captured by the dialog event and converted only when
                    // the user confirms.
                    String[] reqPermission = new String[list.size()];
                    reqPermission = list.toArray(reqPermission);

                    Intent intent = new Intent(activity, com.pribevan.mars.core.common.PermissionProxyActivity.class);
                    intent.putExtra("permissions", reqPermission);
                    intent.putExtra("IsNative", true);
                    activity.startActivityForResult(intent, REQUEST_ANDROID_PERMISSION);
                }

                @Override
                public void OnCancel() {
                    // Cancel reports only the permissions that were still ungranted, not the full
                    // request.
                    Instance().SendMessageToPermissionManager(PermissionManager.MESSAGE_ONCANCEL, list.toArray(new String[0]));
                }
            };

            UjAlertDialog.Instance().Create(msg, e);

        }else {
            // When all are granted, the full original array is confirmed through the handler.
            Instance().SendMessageToPermissionManager(PermissionManager.MESSAGE_ONCONFIRM, permissions);
        }
    }

    public void OpenPermissionSetting() {
        Intent intent = new Intent(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
        intent.setData(Uri.fromParts("package", MarsMain.Instance().GetActivity().getPackageName(), null));
        // The app details screen is opened for a result with the same request code, so its return
        // lands in the activity's onActivityResult.
        MarsMain.Instance().GetActivity().startActivityForResult(intent, REQUEST_ANDROID_PERMISSION);
    }
}
