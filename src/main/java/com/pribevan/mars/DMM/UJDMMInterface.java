/*
 * Forwards login, logout and token-refresh requests to callbacks registered from outside, through
 * a lazily created singleton. The two static callback fields are shared by all callers and stay
 * null until someone assigns them. While a callback is unset, each forwarding method logs a
 * warning and returns early, and the check methods fall back to fixed answers. The useDMM flag is
 * only stored and returned and does not affect any forwarding.
 */
package com.pribevan.mars.DMM;

import com.pribevan.mars.core.common.utils.UjLog;

public class UJDMMInterface {
	//callback
	public static UIAction UICallback = null;
	/**
	 * Answers the two token checks; while null, those checks return defaults instead of asking
	 * anything.
	 */
	public static CheckAction CheckCallback = null;
	private static UJDMMInterface instance = null;
	/**
	 * Only written by SetUseDMM and read by GetUseDMM; nothing else here reads it.
	 */
	private boolean useDMM = false;

	/**
	 * Creates the instance on first call; the null check is not synchronized.
	 */
	public static UJDMMInterface Instance() {
		if (instance == null)
			instance = new UJDMMInterface();
		return instance;
	}

	public void DMMLogin(final String[] params) {
		if (UICallback == null) {
			UjLog.LogWarn("missing msdk-dmm sdk, please check your project...");
			return;
		}
		UICallback.doLogin(params);
	}

	public void DMMLogout(final String[] params) {
		if (UICallback == null) {
			UjLog.LogWarn("missing msdk-dmm sdk, please check your project...");
			return;
		}
		UICallback.doLogout(params);
	}

	public void BindDMM(final String[] params) {
		if (UICallback == null) {
			UjLog.LogWarn("missing msdk-dmm sdk, please check your project...");
			return;
		}
	}

	public void DMMUpdateToken(final String[] params) {
		if (UICallback == null) {
			UjLog.LogWarn("missing msdk-dmm sdk, please check your project...");
			return;
		}
		UICallback.doUpdateToken(params);
	}

	public boolean DMMIsAbleUpdateToken() {
		if (CheckCallback == null) {
			UjLog.LogWarn("missing msdk-dmm sdk, please check your project...");
			// Without the callback, token refresh is reported as unavailable.
			return false;
		}
		return CheckCallback.isAbleUpdateToken();
	}

	/**
	 * With CheckCallback unset this reports the token as expired.
	 */
	public boolean DMMIsAccessTokenExpired() {
		if (CheckCallback == null) {
			UjLog.LogWarn("missing msdk-dmm sdk, please check your project...");
			return true;
		}
		return CheckCallback.isAccessTokenExpired();
	}

	public void SetUseDMM(boolean value) {
		useDMM = value;
	}

	public boolean GetUseDMM() {
		return useDMM;
	}

	public interface UIAction {
		public void doLogin(final String[] params);
		public void doLogout(final String[] params);
		public void doUpdateToken(final String[] params);
	}

	public interface CheckAction {
		public boolean isAbleUpdateToken();
		public boolean isAccessTokenExpired();
	}

}
