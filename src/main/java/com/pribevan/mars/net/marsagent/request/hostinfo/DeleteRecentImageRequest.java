/*
 * Asks the server, with action 3, to delete a file in a directory, and reports the result on
 * HostInfoManager.CHANNEL. Only the file name is kept for the reply.
 */
package com.pribevan.mars.net.marsagent.request.hostinfo;

import com.pribevan.mars.core.MarsMain;
import com.pribevan.mars.core.common.utils.UjLog;
import com.pribevan.mars.hostinfo.HostInfoManager;
import com.pribevan.mars.platform.RealTimeVoicePlatform;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Deletes an uploaded recent image, given as directory and file name (action 3).
 */
public class DeleteRecentImageRequest extends HostInfoRequestBase {
	private String fileName = "";

	public DeleteRecentImageRequest(int type) {
		super(type);
	}

	@Override
	public String buildRequestData() {
		String directory = params[0];
		fileName = params[1];
		JSONObject jobjtemp = new JSONObject();
		try {
			jobjtemp = buildBase(3);
			jobjtemp.put("directory", directory);
			jobjtemp.put("fileName", fileName);
		} catch (JSONException e) {
			UjLog.LogErr(getClass().getSimpleName(), e);
		}
		return getTransmitData(jobjtemp);
	}

	@Override
	public void processResult() {
		try {
			int status = Integer.parseInt(currentReply.getString("status"));
			// The flag is "1" only for status 0, e.g. status 5 sends {"0", fileName}; the error
			// handler is never called, so the receiver must check the flag.
			MarsMain.Instance().SendMessage(HostInfoManager.CHANNEL,
					RealTimeVoicePlatform.REAL_TIME_VOICE_PLATFORM_DELETE_RECENT_IMAGE_RESULT,
					new String[]{ status == 0 ? "1" : "0", fileName });
		} catch (JSONException e) {
			UjLog.LogErr(getClass().getSimpleName(), e);
		}
	}
}
