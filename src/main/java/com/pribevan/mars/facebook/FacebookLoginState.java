/*
 * Flag that login activities write and a background thread polls.
 */
package com.pribevan.mars.facebook;

/**
 * <p>FB登入結果，由登入與權限Activity寫入，背景執行緒輪詢</p>
 * 0 = still waiting, 1 = success, 2 = cancelled, 3 = error.
 */
public class FacebookLoginState
{
	public static volatile int loginResult = 0;
}
