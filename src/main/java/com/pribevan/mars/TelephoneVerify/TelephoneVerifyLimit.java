/*
 * Holds the bind-failure limits that TelephoneVerify reads for remaining tries and locking.
 */
package com.pribevan.mars.TelephoneVerify;

public class TelephoneVerifyLimit {

    //綁定驗證歷史失敗次數上限
    public static int maxBindFailHistory = 20;

    //綁定驗證失敗次數上限
    public static int maxBindFailCount = 5;

}
