/*
 * Action 6 order request, sending params[0] as packageName only.
 */
package com.pribevan.mars.net.marsagent.request.onestore;

/**
 * Lists the OneStore product ids (action 6).
 */
public class OneStoreRequestAllProductIdRequest extends OneStoreRequest {
    public OneStoreRequestAllProductIdRequest(int type) {
        super(type, 6, "packageName");
    }
}
