/*
 * Holds the State enum, which marks a frame as open, to be hidden or to be destroyed.
 */
package com.pribevan.mars.core.view;

/**
 * Shared definitions of the frame system.
 */
public class FrameDefine
{
    /**
     * Life-cycle flag of a frame: FrameManagerBase hides HIDE frames and destroys DESTROY frames
     * when the next frame is shown.
     */
    public enum State
    {
        OPEN,
        HIDE,
        DESTROY
    }
}
