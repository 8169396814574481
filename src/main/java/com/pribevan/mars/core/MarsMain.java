/*
 * Lazily created singleton that holds the active plugin and operation and forwards context,
 * activity, layout and message calls to them. SetPlugin must run before GetContext, GetActivity,
 * LayoutInflater, MainLayout or GetPluginType, because those dereference the plugin without a null
 * check. Setting the operation also starts the Facebook event logger and logs an activation event.
 * The Send methods silently drop messages while no operation is set.
 */
package com.pribevan.mars.core;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.widget.FrameLayout;

import com.pribevan.mars.AndroidJava.AndroidPlugin;
import com.pribevan.mars.core.plugin.OperationBase;
import com.pribevan.mars.core.plugin.PluginBase;
import com.pribevan.mars.facebook.FacebookManager;

public class MarsMain {

    protected static MarsMain instance = null;

    private PluginBase plugin = null;
    private OperationBase operation = null;

    public static MarsMain Instance()
    {
        if(instance == null)
            instance = new MarsMain();

        return instance;
    }

    public void SetPlugin(PluginBase plugin)
    {
        this.plugin = plugin;
    }

    public void SetOperation(OperationBase operation)
    {
        this.operation = operation;
        // Runs on every SetOperation call, so replacing the operation initializes the logger and
        // logs the activation event again.
        FacebookManager.getInstance().initEventLogger();
        FacebookManager.getInstance().logEvent("fb_mobile_activate_app");
    }

    public OperationBase GetOperation()
    {
        return operation;
    }

    public PluginBase GetPlugin()
    {
        return plugin;
    }

    public Context GetContext() {

        return plugin.GetContext();
    }

    public Activity GetActivity() {

        return plugin.GetActivity();
    }

    public LayoutInflater LayoutInflater() {

        return plugin.GetLayoutInflater();
    }

    public FrameLayout MainLayout()
    {
        return plugin.MainLayout();
    }

    public int GetPluginType(){
        // Compares exact classes, so only an AndroidPlugin instance itself yields PLUGIN_NATIVE;
        // any other plugin, including a subclass of AndroidPlugin, yields PLUGIN_UNITY.
        return (GetPlugin().getClass().equals(AndroidPlugin.class)) ? OperationBase.PLUGIN_NATIVE : OperationBase.PLUGIN_UNITY;
    }


    public void SendMessage(String module, String message, String[] extern) {
        if (operation != null) {
            operation.SendMessage(module, message, extern);
        }
    }

    public void SendExtendMessage(String message, String[] extern){
        if (operation != null) {
            // Same as SendMessage with PLATFORM_EXTENDED_AGENT as the module.
            operation.SendMessage(OperationBase.PLATFORM_EXTENDED_AGENT, message, extern);
        }
    }

    public void SendMessageWithPlatformId(int platformId, String message, String[] extern)
    {
        if (operation != null) {
            operation.SendMessageWithPlatformId(platformId, message, extern);
        }
    }
}
