/*
 * Sets up the Unity side of the plugin. The constructor fills message slots 1 and 2 with
 * frame-opening processors and installs a UnityOperation as MarsMain's operation, so outgoing
 * messages go to Unity. It also pins the app's font scale to 1. The listener is only stored here
 * and handed back by GetListner.
 */
package com.pribevan.mars.unity;

import android.app.Activity;
import android.content.res.Configuration;
import android.os.Build;
import android.util.DisplayMetrics;

import com.pribevan.mars.core.MarsMain;
import com.pribevan.mars.core.plugin.PluginBase;
import com.pribevan.mars.core.view.MessageData;
import com.pribevan.mars.view.FrameManager;

public class UnityPlugin extends PluginBase
{
    public interface Listner
    {
        public void onButtonClicked();
    }

    public static int MESSAGE_OPEN_MAIN_FRAME               = 0;
    public static int MESSAGE_OPEN_WEB_FRAME                = 1;
    public static int MESSAGE_OPEN_FIRSTLOGIN_PANEL         = 2;
    public static int MESSAGE_SEND_SESSION_TO_UNITY         = 0;

    private UnityOperation operation = null;
    private Listner listener = null;

    public UnityPlugin(Activity activity, Listner listener)
    {
        super(activity);

        // Only these two slots are set here; any other slot keeps whatever PluginBase put in
        // processers.
        processers[MESSAGE_OPEN_WEB_FRAME] = webFrameProcessor;
        processers[MESSAGE_OPEN_FIRSTLOGIN_PANEL] = firstLoginProcessor;

        this.listener = listener;
        operation = new UnityOperation();
        MarsMain.Instance().SetOperation(operation);

        // 取消字體放大
        Configuration configuration = GetContext().getResources().getConfiguration();
        configuration.fontScale = 1;

        // On API 24 and lower the metrics are read again from the display, and scaledDensity is
        // set to fontScale times density, so sp sizes equal dp sizes; e.g. density 3.0 gives
        // scaledDensity 3.0 whatever the user's text size. Newer versions pass the resources'
        // current metrics.
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.N) {
            DisplayMetrics metrics = new DisplayMetrics();
            GetActivity().getWindowManager().getDefaultDisplay().getMetrics(metrics);
            metrics.scaledDensity = configuration.fontScale * metrics.density;
            GetContext().getResources().updateConfiguration(configuration, metrics);
        }
        else
            GetContext().getResources().updateConfiguration(configuration, GetContext().getResources().getDisplayMetrics());
    }

    public Listner GetListner()
    {
        return listener;
    }

    private MessageProcesser webFrameProcessor = new MessageProcesser()
    {
        @Override
        public void DoProcess(MessageData message)
        {
            // getInstance returns the shared FrameManager, creating it on first use.
            // openFrame(1) is then called on it.
            FrameManager.getInstance().openFrame(1);
        }
    };

    private MessageProcesser firstLoginProcessor = new MessageProcesser()
    {
        @Override
        public void DoProcess(MessageData message)
        {
            // Uses the same lazily created shared FrameManager as the web frame processor, but
            // with frame id 3.
            FrameManager.getInstance().openFrame(3);
        }
    };
}
