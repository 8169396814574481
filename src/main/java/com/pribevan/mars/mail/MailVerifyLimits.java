/*
 * Holds the attempt caps that MailVerify checks its fail counters against.
 */
package com.pribevan.mars.mail;

public class MailVerifyLimits
    {
        public static int MaxBindFailHistory = 20;
        public static int MaxBindFailCount = 5;
    }
