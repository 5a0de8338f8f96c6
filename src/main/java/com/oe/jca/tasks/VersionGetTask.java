package com.oe.jca.tasks;

import com.oe.common.model.LoginContext;
import com.oe.common.tasks.CommonTask;
import com.oe.common.util.HttpUtil;
import com.oe.common.util.LoginTaskUtil;

import javax.ws.rs.core.Response;

import org.json.JSONArray;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Gets the last_required_version and current_version from the web service.
 * 
 * The request is an unauthenticated request. The versions are available from the
 * getters after the call.
 * 
 *
 */
public class VersionGetTask extends CommonTask<Void> {
	private static final Logger log = LoggerFactory.getLogger(VersionGetTask.class);
	private long lastRequiredVersion = -1;
	private long currentVersion = -1;
	
	/**
	 * Constructor.
	 */
	public VersionGetTask() {
		super("VersionGetTask", "get");
	}

	@Override
	public Void call() throws Exception {
		// Global properties are read without logging in.
		String URL = "/v1/global_properties";

		// Unauthenticated. Ensure we have an unauth auth_token.
		LoginTaskUtil.freshenUnauthenticated();
		String authToken = LoginContext.inst().getUnAuthUser().getAuthToken();
		Response response = HttpUtil.buildRequest(URL,  authToken).get();
		// The response body is a JSON array. Wrapping it as the value of a key lets JSONObject
		// parse it. org.json accepts the unquoted key. A non-array body makes getJSONArray throw.
		String result = "{mykey:" + HttpUtil.getResult(response) + "}";
		JSONObject json = new JSONObject(result);
		JSONArray array = json.getJSONArray("mykey");
		
		// Other keys are ignored. A key that never appears leaves its field at -1.
		for (int i=0; i < array.length(); i++) {
			JSONObject propObj = array.getJSONObject(i);
			String key = propObj.getString("key");
			if (key.equals("last_required_version")) {
				// getInt reads the value as an int, which is then widened to long.
				this.lastRequiredVersion = propObj.getInt("integer_value");
			} else if (key.equals("current_version")) {
				this.currentVersion = propObj.getInt("integer_value");
			}
		}

		return null;
	}

	/**
	 * @return The last required version attribute on this server.
	 */
	public long getLastRequiredVersion() {
		return lastRequiredVersion;
	}

	/**
	 * @return The current version attribute on this server.
	 */
	public long getCurrentVersion() {
		return currentVersion;
	}
}
