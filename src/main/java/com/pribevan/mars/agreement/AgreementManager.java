/*
 * Keeps one process-wide object holding the update times and URLs of the user rules and privacy
 * policy, plus a pending action code, its arguments and a flag. The four agreement values are
 * stored as one JSON object in shared preferences under a fixed key. The constructor clears the
 * action and reloads the saved values. setAgreementData replaces all four values and writes them
 * back. getAgreementJson exports the values only when all four are present.
 */
package com.pribevan.mars.agreement;

import com.pribevan.mars.core.common.SharedPrefs;
import com.pribevan.mars.core.common.utils.UjLog;

import org.json.JSONException;
import org.json.JSONObject;

public class AgreementManager {

	public enum AgreementAction {
		ACTION_AGREEMENT_NONE,
		ACTION_AGREEMENT_OPEN_USER_CENTER_PANEL,
		// 登入动作
		ACTION_AGREEMENT_LOGIN,
	}
			
	private static AgreementManager instance;
	private int actionCode = 0;
	private Object[] actionArgs = null;
	private boolean actionRequired = false;
	
	private long userRuleUpdateTime = 0;
	private long privacyUpdateTime = 0;
	private String privacyURL = "";
	private String userRuleURL = "";
	private JSONObject agreementData = new JSONObject();
	private AgreementAction agreementAction = AgreementAction.ACTION_AGREEMENT_NONE;
	
	/**
	 * Creates the instance on first call; every later call returns that same object, so its fields
	 * are shared by all callers.
	 */
	public static AgreementManager getInstance()
	{
		if(instance == null)
		{
			instance = new AgreementManager();
		}
		return instance;
	}
	
	private AgreementManager()
	{
		setAction(0, null, false);
		loadAgreementData();
	}
	
	public AgreementAction getAgreementAction() {
		return agreementAction;
	}

	public void setAgreementAction(AgreementAction agreementAction) {
		this.agreementAction = agreementAction;
	}
	
	public void setAgreementData(long utime, long ptime, String uUrl, String pUrl)
	{
		userRuleUpdateTime = utime;
		privacyUpdateTime = ptime;
		userRuleURL = uUrl;
		privacyURL = pUrl;
		
		saveAgreementData();
	}

	/**
	 * Missing keys fall back to 0 or an empty string, so on a first run with nothing saved
	 * getAgreementJson returns an empty string.
	 */
	private void loadAgreementData()
	{
		agreementData = SharedPrefs.getInstance().getJson(
				"Mars_AGREEMENT_DATA",
				new JSONObject()
		);
		
		privacyUpdateTime = agreementData.optLong("ptime", 0);
		userRuleUpdateTime = agreementData.optLong("utime", 0);
		userRuleURL = agreementData.optString("uURL", "");
		privacyURL = agreementData.optString("pURL", "");
	}
	
	/**
	 * Writes into the agreementData object loaded at startup, so other keys it held are kept; on a
	 * JSONException the trace is printed and nothing is stored.
	 */
	private void saveAgreementData()
	{
		try
		{
			agreementData.put("ptime", privacyUpdateTime);
			agreementData.put("utime", userRuleUpdateTime);
			agreementData.put("uURL", userRuleURL);
			agreementData.put("pURL", privacyURL);
			SharedPrefs.getInstance().setJson("Mars_AGREEMENT_DATA", agreementData);
		}
		catch(JSONException e)
		{
			e.printStackTrace();
		}
	}

	public long getPrivacyUpdateTime() {
		return privacyUpdateTime;
	}
	
	public long getUserRuleUpdateTime() {
		return userRuleUpdateTime;
	}
	
	public int getActionCode() {
		return actionCode;
	}
	
	public Object[] getActionArgs() {
		return actionArgs;
	}
	
	public String getPrivacyURL() {
		return privacyURL;
	}
	
	public String getUserRuleURL() {
		return userRuleURL;
	}
	
	/**
	 * Replaces all three values together; resetAction restores the constructor's defaults of code
	 * 0, no arguments and not required.
	 */
	public void setAction(int actionCode, Object[] args, boolean actionRequired) {
		this.actionCode = actionCode;
		this.actionArgs = args;
		this.actionRequired = actionRequired;
	}

	public void resetAction() {
		setAction(0, null, false);
	}
	
	/**
	 * Both times must be positive and both URLs non-empty; for example, a privacy time of 0
	 * returns an empty string even when both URLs are set.
	 */
	public String getAgreementJson()
	{
		if(userRuleUpdateTime > 0 && privacyUpdateTime > 0 && !userRuleURL.equals("") && !privacyURL.equals(""))
		{
			try {
				JSONObject json = new JSONObject();
				json.put("userRuleURL", userRuleURL);
				json.put("privacyURL", privacyURL);
				json.put("userRuleUpdateTime", userRuleUpdateTime);
				json.put("privacyUpdateTime", privacyUpdateTime);
				
				return json.toString();
				
			} catch (JSONException e) {
				
				UjLog.LogErr(getClass().getSimpleName(), e);
			}
		}
		
		return "";
	}
}
