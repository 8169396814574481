/*
 * Shares an image file into a named app, or opens that app's store page when the app is missing,
 * and reports the outcome back to the caller. onCreate reads the package, image path and request
 * code from the launching intent and hands them to ShareByApp, which starts the share or store
 * activity for a result. onActivityResult then logs, toasts or sends a platform message according
 * to the request code, and finishes this activity in every case so it does not stay on screen. The
 * static currentActivity is set in onCreate and is the activity that VerificateApp and ShareByApp
 * query and start through.
 */
package com.pribevan.mars.platform;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;

import androidx.core.content.FileProvider;

import com.pribevan.mars.core.MarsMain;
import com.pribevan.mars.core.common.utils.UjLog;
import com.pribevan.mars.core.common.utils.UjTools;
import com.pribevan.mars.core.plugin.OperationBase;

import java.io.File;
import java.util.List;

public class PlatformProxyActivity extends Activity {

    /**
     * Set to the newest instance in onCreate and replaced by any later one; the static
     * VerificateApp reads it, so it can only be called after an instance has been created.
     */
    private static Activity currentActivity;

    /**
     * These values double as request codes for startActivityForResult; onActivityResult only
     * recognises 1, 2 and 3, so any other code, including INSTALL_APP, takes its final else
     * branch.
     */
    public static final int INSTALL_APP = 0;
    public static final int INSTAGRAM_SHAREPHOTO = 1;
    public static final int FACEBOOK_SHAREPHOTO = 2;
    public static final int TWITTER_SHAREPHOTO = 3;

    public static final String  INSTAGRAM = "com.instagram.android";
    public static final String  FACEBOOK = "com.facebook.katana";
    public static final String  TWITTER = "com.twitter.android";

    @Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        currentActivity = this;
        // The launching intent must carry extras with appPackage, imgPath and protocol; a missing
        // protocol makes getInt return 0, which equals INSTALL_APP.
        Intent intent = getIntent();
        Bundle bundle =  intent.getExtras();
        ShareByApp(bundle.getString("appPackage"), bundle.getString("imgPath"), bundle.getInt("protocol"));
    }

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Twitter and Facebook results only log and toast; no platform message is sent for them.
        if(requestCode == TWITTER_SHAREPHOTO) {
            if(resultCode == RESULT_OK) {
                UjLog.LogInfo("Twitter SharePhoto Success");
                UjTools.SafeToast("Twitter SharePhoto Success");
                if(data != null) UjLog.LogInfo("data:" + data.getDataString());
            }
            else if(resultCode == RESULT_CANCELED) {
                UjLog.LogInfo("Twitter SharePhoto Cancel");
                UjTools.SafeToast("Twitter SharePhoto Cancel");
                if(data != null) UjLog.LogInfo("data:" + data.getDataString());
            }
            else if(resultCode == RESULT_FIRST_USER) {
                UjLog.LogInfo("Twitter SharePhoto first user");
                UjTools.SafeToast("Twitter SharePhoto first user");
                if(data != null) UjLog.LogInfo("data:" + data.getDataString());
            }
        }
        else if(requestCode == FACEBOOK_SHAREPHOTO) {
            if(resultCode == RESULT_OK) {
                UjLog.LogInfo("Facbook SharePhoto Success");
                UjTools.SafeToast("Facbook SharePhoto Success");
                if(data != null) UjLog.LogInfo("data:" + data.getDataString());
            }
            else if(resultCode == RESULT_CANCELED) {
                UjLog.LogInfo("Facbook SharePhoto Cancel");
                UjTools.SafeToast("Facbook SharePhoto Cancel");
                if(data != null) UjLog.LogInfo("data:" + data.getDataString());
            }
            else if(resultCode == RESULT_FIRST_USER) {
                UjLog.LogInfo("Facbook SharePhoto first user");
                UjTools.SafeToast("Facbook SharePhoto first user");
                if(data != null) UjLog.LogInfo("data:" + data.getDataString());
            }
        }
        else if(requestCode == INSTAGRAM_SHAREPHOTO) {
            // Instagram results go to the platform agent: RESULT_OK and RESULT_CANCELED both send
            // the SharePhoto success message, while RESULT_FIRST_USER only logs.
            if(resultCode == RESULT_OK) {
                UjLog.LogInfo("Instagram SharePhoto Success");
                MarsMain.Instance().SendMessage(OperationBase.PLATFORM_INSTAGRAM_AGENT,
                        InstagramPlatform.INSTAGRAM_PLATFORM_CALLBACK_ONSUCCESS_MSG, new String[]{InstagramPlatform.SharePhoto_API});

                if(data != null) UjLog.LogInfo("data:" + data.getDataString());
            }
            else if(resultCode == RESULT_CANCELED) {
                UjLog.LogInfo("Instagram SharePhoto Cancel, but there is no success event, so send success message");
                MarsMain.Instance().SendMessage(OperationBase.PLATFORM_INSTAGRAM_AGENT,
                        InstagramPlatform.INSTAGRAM_PLATFORM_CALLBACK_ONSUCCESS_MSG, new String[]{InstagramPlatform.SharePhoto_API});

                if(data != null) UjLog.LogInfo("data:" + data.getDataString());
            }
            else if(resultCode == RESULT_FIRST_USER) {
                UjLog.LogInfo("Instagram SharePhoto first user");
                if(data != null) UjLog.LogInfo("data:" + data.getDataString());
            }
        }
        else {
            // Any unmatched request code, for example 0 after returning from the store page, is
            // sent as an Instagram SharePhoto error whatever the resultCode is.
            UjLog.LogErr("requestCode =" + requestCode + ",resultCode=" + resultCode);
            MarsMain.Instance().SendMessage(OperationBase.PLATFORM_INSTAGRAM_AGENT,
                    InstagramPlatform.INSTAGRAM_PLATFORM_CALLBACK_ONERROR_MSG, new String[]{InstagramPlatform.SharePhoto_API});
        }
        // Finishing here ends the proxy once the single result is handled, returning control to
        // the screen that launched it.
        finish();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }
    
    @Override
    protected void onPause() {
        super.onPause();
    }
    @Override
    protected void onStop() {
        super.onStop();
    }
    
    public void ShareByApp(String strAppPackageName, String strImagePath, int requestCode)
	{	
		// When the package is not installed, its market details URI is opened instead of sharing;
		// that result comes back with INSTALL_APP and lands in the error branch of
		// onActivityResult.
		if(!VerificateApp(strAppPackageName))
		{
			Intent storeIntent = new Intent(Intent.ACTION_VIEW);
			storeIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			storeIntent.setData(Uri.parse("market://details?id=" + strAppPackageName));
            currentActivity.startActivityForResult(storeIntent, INSTALL_APP);
		}
		else
		{
            final Intent share = new Intent(android.content.Intent.ACTION_SEND);
            share.setType("image/*");

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)
            {
                File file = new File(strImagePath);
                final Uri uri = FileProvider.getUriForFile(getApplicationContext(), getApplicationContext().getPackageName() + ".provider", file);

                List<ResolveInfo> resInfoList = getPackageManager().queryIntentActivities(share, PackageManager.MATCH_DEFAULT_ONLY);
                for (ResolveInfo info : resInfoList) {
                    final String packageName = info.activityInfo.packageName;
                    UjLog.LogInfo("[grantUriPermission] for [" + packageName + "]"
                            + "permission: Intent.FLAG_GRANT_WRITE_URI_PERMISSION | Intent.FLAG_GRANT_READ_URI_PERMISSION");
                    grantUriPermission(packageName, uri, Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                }

                UjLog.LogInfo("Caminho download image path," + strImagePath);
                UjLog.LogInfo("Caminho download image file uri," + Uri.parse("file://" + strImagePath));
                UjLog.LogInfo("Caminho download image content uri," + Uri.parse("content://" + strImagePath));
                UjLog.LogInfo("Caminho download image FileProvider uri," + uri);

                // These flags give the same access to whichever activity receives this intent.
                share.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                share.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);

                share.putExtra(Intent.EXTRA_STREAM, uri);
                share.setPackage(strAppPackageName);
                currentActivity.startActivityForResult(share, requestCode);
            }
            else
            {
                UjLog.LogInfo("Caminho download image path," + strImagePath);
                UjLog.LogInfo("Caminho download image file uri," + Uri.parse("file://" + strImagePath));

                share.putExtra(Intent.EXTRA_STREAM, Uri.parse("file://" + strImagePath));
                share.setPackage(strAppPackageName);
                currentActivity.startActivityForResult(share, requestCode);
            }
		}
	}
	
	/**
	 * Asks the package manager for the application's info; when that throws NameNotFoundException
	 * the package counts as not installed and false is returned.
	 */
	static public boolean VerificateApp(String strAppName)
	{
		
		boolean installed = false;  
		
        try {  
            currentActivity.getPackageManager().getApplicationInfo(strAppName, 0);
            installed = true;  
        } catch (PackageManager.NameNotFoundException e) {  
        	// 아무것도 미설치 되어 있지 않음.
        }
        
        return installed;  
	}
}
