package com.uzmap.pkg.uzcore.uzmodule;

import org.json.JSONObject;

/**
 * Stand-in for the app engine's context of one script call: it holds the call's params and hands
 * each callback to the script, here as one line on standard output. After a callback whose last
 * flag is true, or interrupt(), later callbacks of the call are dropped.
 */
public class UZModuleContext {

	private final String mMethod;
	private final JSONObject mParams;
	private boolean mDone;

	public UZModuleContext(String method, JSONObject params) {
		mMethod = method;
		mParams = params;
	}

	public JSONObject get() {
		return mParams;
	}

	public void success(JSONObject ret, boolean delete) {
		send("success " + ret, delete);
	}

	// isJson false sends ret as a string, true as JSON text.
	public void success(String ret, boolean isJson, boolean delete) {
		send("success " + (isJson ? ret : JSONObject.quote(ret)), delete);
	}

	/**
	 * Only err is printed and ret is dropped here, unlike the engine, which hands both to the
	 * script's callback.
	 */
	public void error(JSONObject ret, JSONObject err, boolean delete) {
		send("error " + err, delete);
	}

	public void interrupt() {
		send(null, true);
	}

	private synchronized void send(String callback, boolean delete) {
		if (!mDone && callback != null)
			callback(mMethod + " " + callback);
		mDone |= delete;
	}

	protected void callback(String line) {
		System.out.println(line);
	}
}
