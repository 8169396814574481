/*
 * Holds one mutable integer billing status, starting at 1.
 */
package com.pribevan.mars.billing;

public class BillingStatus {

    private int status = 1;

    public void setStatus(int status)
    {
        this.status = status;
    }

    public int getStatus()
    {
        return this.status;
    }
}
