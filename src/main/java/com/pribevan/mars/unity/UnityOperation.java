/*
 * Turns each plugin callback into one delimited string and passes it to Unity through
 * UnitySendMessage. Both send methods build the string with buildMessage; they differ only in the
 * receiver method and in the first field.
 */
package com.pribevan.mars.unity;

import com.unity3d.player.UnityPlayer;
import com.pribevan.mars.MarsSettings;
import com.pribevan.mars.core.plugin.OperationBase;

/**
 * Forwards plugin messages to the Unity object "MarsObject". Nothing is sent unless
 * MarsSettings.messagesEnabled is set.
 */
class UnityOperation extends OperationBase
{
    @Override
    public void SendMessage(String gameObject, String functionName, String[] messages)
    {
        if (!MarsSettings.messagesEnabled)
            return;

        UnityPlayer.UnitySendMessage("MarsObject", "MsgReceiver", (buildMessage(gameObject, functionName, messages)));
    }

    @Override
    public void SendMessageWithPlatformId(int platformId, String functionName, String[] messages)
    {
        if (!MarsSettings.messagesEnabled)
            return;

        // The platform id, as decimal text, takes the place of the game object name in the first
        // field.
        UnityPlayer.UnitySendMessage("MarsObject", "RecvMsgWithPlatformId", (buildMessage(String.valueOf(platformId), functionName, messages)));
    }

    /**
     * The layout is gameObject, argSeparator, functionName, argSeparator, then the messages joined
     * by itemSeparator; e.g. {"a","b"} ends in a, itemSeparator, b. Null or empty messages leave
     * the last field empty, but the trailing argSeparator stays.
     */
    private String buildMessage(String gameObject, String functionName, String[] messages)
    {
        String msgParameters = "";

        if (messages != null)
        {
            for (int i = 0; i < messages.length; i++)
            {
                if (i == 0) {
                    msgParameters += messages[i];
                } else {
                    msgParameters += itemSeparator + messages[i];
                }
            }
        }

        return (gameObject + argSeparator + functionName + argSeparator + msgParameters);
    }
}
