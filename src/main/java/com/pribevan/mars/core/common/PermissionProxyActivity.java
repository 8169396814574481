/*
 * Asks the system for runtime permissions from its own activity and reduces the answer to one
 * result code. onCreate reads one or several permissions from the extras, sets PermissionManager's
 * shared status to processing, and starts the request. onRequestPermissionsResult turns the grant
 * array into confirm, cancel or denied and stores the matching status. It then reports to
 * PermissionManager or to the game, and finishes. When no permission is given, the activity only
 * finishes and nothing is reported.
 */
package com.pribevan.mars.core.common;

import android.app.Activity;
import android.content.pm.PackageManager;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.core.app.ActivityCompat;

import com.pribevan.mars.core.MarsMain;
import com.pribevan.mars.core.common.utils.UjLog;
import com.pribevan.mars.core.plugin.OperationBase;

import java.util.Arrays;

/**
 * Transparent Activity that PermissionManager starts to ask for runtime permissions. Extras:
 * "permission" (one) or "permissions" (several), and "IsNative". When every permission is
 * granted the result is confirm (1); a refusal is cancel (0), or denied (2) when the user also
 * chose not to be asked again. With IsNative the result goes straight to PermissionManager's
 * callbacks, otherwise it is sent to the game on module PERMISSIONMANARGER_AGENT ("0").
 */
public class PermissionProxyActivity extends Activity {

    /**
     * Kept from the extras so the report names the permissions as they were asked, not the array
     * the system returns. onCreate refills it after a re-creation.
     */
    private String[] permissions;
    private boolean isNative;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        String permission = getIntent().getStringExtra("permission");
        // A single "permission" extra takes precedence over the "permissions" array when both are
        // present.
        permissions = (permission != null) ? new String[]{ permission } : getIntent().getStringArrayExtra("permissions");
        // IsNative defaults to true, so a caller that omits it gets PermissionManager's callbacks.
        isNative = getIntent().getBooleanExtra("IsNative", true);

        if (permissions == null || permissions.length == 0) {
            UjLog.LogErr("PermissionProxyActivity: no permission to request");
            finish();
            return;
        }

        // After a re-creation the request is still pending; its result comes to this instance.
        if (savedInstanceState == null) {
            UjLog.LogInfo("[PermissionProxyActivity] Request " + Arrays.toString(permissions));
            PermissionManager.PERMISSION_REQUEST_STATUS = PermissionManager.PERMISSION_PROCESSING;
            ActivityCompat.requestPermissions(this, permissions, PermissionManager.REQUEST_ANDROID_PERMISSION);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] requested, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, requested, grantResults);
        if (requestCode != PermissionManager.REQUEST_ANDROID_PERMISSION)
            return;

        int result = PermissionManager.MESSAGE_ONCONFIRM;
        // An empty result means the request was interrupted: nothing was granted.
        if (grantResults.length == 0)
            result = PermissionManager.MESSAGE_ONCANCEL;

        // Order matters here. A refused permission with no rationale to show ends the scan as
        // denied. A refused permission that still shows a rationale sets cancel, but the scan goes
        // on, so a later permanent refusal still turns the result into denied. For example,
        // {refused with rationale, refused without} gives denied, and {refused with rationale,
        // granted} gives cancel.
        for (int i = 0; i < grantResults.length; i++) {
            if (grantResults[i] != PackageManager.PERMISSION_GRANTED) {
                if (!ActivityCompat.shouldShowRequestPermissionRationale(this, requested[i])) {
                    result = PermissionManager.MESSAGE_ONDENIED;
                    break;
                }
                result = PermissionManager.MESSAGE_ONCANCEL;
            }
        }

        // Denied falls to the default branch and stores PERMISSION_DENIE.
        switch (result) {
            case PermissionManager.MESSAGE_ONCONFIRM:
                PermissionManager.PERMISSION_REQUEST_STATUS = PermissionManager.PERMISSION_EXIST;
                break;
            case PermissionManager.MESSAGE_ONCANCEL:
                PermissionManager.PERMISSION_REQUEST_STATUS = PermissionManager.PERMISSION_CANCEL;
                break;
            default:
                PermissionManager.PERMISSION_REQUEST_STATUS = PermissionManager.PERMISSION_DENIE;
                break;
        }
        UjLog.LogInfo("[PermissionProxyActivity] Result " + result + " for " + Arrays.toString(permissions));

        // The game receives the result number as text in the method slot, with the asked
        // permissions as data.
        if (isNative)
            PermissionManager.Instance().SendMessageToPermissionManager(result, permissions);
        else
            MarsMain.Instance().SendMessage(OperationBase.PERMISSIONMANARGER_AGENT, String.valueOf(result), permissions);

        // RESULT_OK is set for every outcome; the actual answer travels only through the message
        // above.
        setResult(RESULT_OK);
        finish();
    }
}
