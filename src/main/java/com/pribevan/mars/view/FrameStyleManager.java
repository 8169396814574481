/*
 * Gives a frame's root layout a per-company background when a matching drawable exists. BaseFrame
 * hands in the root, the company and the frame name. The lookup builds the drawable name from the
 * frame name and the company, and it changes nothing when any argument is missing or the drawable
 * is absent. The one shared instance holds no state.
 */
package com.pribevan.mars.view;

import android.widget.FrameLayout;

import com.pribevan.mars.core.common.utils.UjLog;
import com.pribevan.mars.core.common.utils.UjTools;

/**
 * Gives a frame's root layout the look of the SDK's company. A company style is the drawable
 * named "<frameName>_<company>" (e.g. view_login_main_uj); a frame with no such drawable keeps
 * the look its layout gives it.
 */
public class FrameStyleManager
{
    private static FrameStyleManager instance = null;

    /**
     * Creates the instance on the first call; every later call returns that same object.
     */
    public static FrameStyleManager getInstance()
    {
        if (instance == null)
            instance = new FrameStyleManager();

        return instance;
    }

    public void applyStyle(FrameLayout root, String company, String frameName)
    {
        // BaseFrame passes null when its layout has no FrameLayout named after the frame.
        if (root == null || company == null || company.isEmpty() || frameName == null)
            return;

        // For example, frameName "view_login_main" and company "uj" look up the drawable
        // "view_login_main_uj". A result of 0 is taken to mean no such drawable, so the layout's
        // own background stays.
        int background = UjTools.GetResourceId("drawable", frameName + "_" + company);
        if (background != 0)
        {
            UjLog.LogDebug("FrameStyleManager - " + frameName + " styled for " + company);
            root.setBackgroundResource(background);
        }
    }
}
