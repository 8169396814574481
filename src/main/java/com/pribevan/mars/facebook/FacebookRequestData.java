/*
 * Plain holder for one app request's ids, names and creation time, filled field by field.
 */
package com.pribevan.mars.facebook;

/**
 * <p>FB應用請求(app request)的一筆資料</p>
 */
public class FacebookRequestData
{
	public String requestId;
	public String toId;
	public String toName;
	public String fromId;
	public String fromName;
	public String createdTime;

	public FacebookRequestData()
	{
	}
}
