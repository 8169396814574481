package com.pribevan.mars.facebook;

/**
 * <p>遊戲自己的FB應用設定</p>
 */
public class FacebookConfig
{
	/** 遊戲的FB App Id，由FacebookPlatform.SetGameFacebookAppId設定 */
	public static String appId = "";
}
