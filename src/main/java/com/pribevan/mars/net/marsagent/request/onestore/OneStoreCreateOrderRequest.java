/*
 * Action 1 order request; params 0 to 4 go out under the five field names below, in that order.
 */
package com.pribevan.mars.net.marsagent.request.onestore;

/**
 * Creates a OneStore order (action 1), params as id 10.
 */
public class OneStoreCreateOrderRequest extends OneStoreRequest {
    public OneStoreCreateOrderRequest(int type) {
        super(type, 1, "itemId", "serverID", "characterID", "characterName", "extraInformation");
    }
}
