/*
 * Holds the string array that message handlers pass to processors as a message's payload.
 */
package com.pribevan.mars.core.view;

public class MessageData {
    private String[] values = null;

    public MessageData(String[] value) {
        values = value;
    }
}
