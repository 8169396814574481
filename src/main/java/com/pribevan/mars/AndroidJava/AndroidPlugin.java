/*
 * Builds the Android plugin: the constructor registers a new MessageOperation with MarsMain so
 * routed messages reach the platform code, records itself as the static instance, and then pins
 * the font scale to 1 and pushes that configuration back into the app's resources. Instance()
 * returns whichever plugin was constructed most recently, or null before any exists.
 */
package com.pribevan.mars.AndroidJava;

import android.app.Activity;
import android.content.res.Configuration;
import android.os.Build;
import android.util.DisplayMetrics;

import com.pribevan.mars.core.MarsMain;
import com.pribevan.mars.core.plugin.PluginBase;

public class AndroidPlugin extends PluginBase
{
    private static AndroidPlugin instance;
    MessageOperation operation = null;

    public AndroidPlugin(Activity activity)
    {
        super(activity);

        // Set Operation
        operation = new MessageOperation();
        MarsMain.Instance().SetOperation(operation);
        // Each construction overwrites this, so Instance() sees only the latest plugin.
        instance = this;

        Configuration config = GetContext().getResources().getConfiguration();
        // Forcing fontScale to 1 makes sp-sized text ignore the system font-size setting once the
        // configuration is applied below.
        config.fontScale = 1;

        if(Build.VERSION.SDK_INT <= Build.VERSION_CODES.N) // android 7.0 or lower
        {
            DisplayMetrics metrics = new DisplayMetrics();
            GetActivity().getWindowManager().getDefaultDisplay().getMetrics(metrics);
            // scaledDensity becomes 1 × density, so sp sizes match dp sizes; for example, density
            // 2.0 gives scaledDensity 2.0.
            metrics.scaledDensity = config.fontScale * metrics.density;
            GetContext().getResources().updateConfiguration(config, metrics);
        }
        else
        {
            GetContext().getResources().updateConfiguration(config, GetContext().getResources().getDisplayMetrics());
        }
    }

    public static AndroidPlugin Instance()
    {
        return instance;
    }
}
