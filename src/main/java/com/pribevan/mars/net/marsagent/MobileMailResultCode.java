/*
 * Holds the one code value that MobileMailNotifier treats as success.
 */
package com.pribevan.mars.net.marsagent;

/**
 * The "code" of the mobile-mail replies (811, 821, 831, 841).
 */
public class MobileMailResultCode {
    public static final String SUCCESS = "0";
}
