/*
 * Checks whether other apps are installed and opens their store listings through the SDK's
 * MarsMain context. isAppInstalled asks the package manager for the app's info and treats
 * NameNotFoundException as not installed. openStorePage tries the market: scheme first, falls back
 * to the web page, and logs when neither can be opened.
 */
package com.pribevan.mars.core.common;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;

import com.pribevan.mars.core.MarsMain;
import com.pribevan.mars.core.common.utils.UjLog;

/**
 * Whether another app is installed, and its store page. On Android 11+ the package must be
 * listed under <queries> in the manifest to be visible.
 */
public class AppInstallUtils {

    public static boolean isAppInstalled(String packageName) {
        try {
            MarsMain.Instance().GetContext().getPackageManager().getApplicationInfo(packageName, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    /**
     * The Play Store app's page, or the store web page when no store app handles it.
     */
    public static void openStorePage(String packageName) {
        // The activity is used rather than an application context, so startActivity needs no
        // FLAG_ACTIVITY_NEW_TASK.
        Context context = MarsMain.Instance().GetActivity();
        try {
            context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + packageName)));
        } catch (ActivityNotFoundException e) {
            try {
                context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + packageName)));
            } catch (ActivityNotFoundException e2) {
                UjLog.LogErr("No app can open the store page of " + packageName);
            }
        }
    }
}
