package com.pribevan.mars.net.marsagent;

/**
 * The "code" of the mobile-mail replies (811, 821, 831, 841).
 */
public class MobileMailResultCode {
    public static final String SUCCESS = "0";
    public static final String ACCOUNT_EXISTS = "1";
    public static final String ACCOUNT_NOT_FOUND = "2";
    public static final String PASSWORD_WRONG = "3";
    public static final String FORMAT_ERROR = "4";
}
