/*
 * Action 5 order request; params 0 to 2 go out as server ID, character ID and name.
 */
package com.pribevan.mars.net.marsagent.request.onestore;

/**
 * Counts the OneStore orders (action 5), params as id 12.
 */
public class OneStoreUjOrderListRequest extends OneStoreRequest {
    public OneStoreUjOrderListRequest(int type) {
        super(type, 5, "serverID", "characterID", "characterName");
    }
}
