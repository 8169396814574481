/*
 * Action 2 order request; params 0 to 2 go out as signature, originalJson and order.
 */
package com.pribevan.mars.net.marsagent.request.onestore;

/**
 * Verifies a OneStore purchase (action 2), params as id 11.
 */
public class OneStoreVerifyOrderRequest extends OneStoreRequest {
    public OneStoreVerifyOrderRequest(int type) {
        super(type, 2, "signature", "originalJson", "order");
    }
}
