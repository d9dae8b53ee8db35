package co.pellevik.parse;

import java.util.HashMap;

/**
 * General {@link BLPCallback} for {@link BLPAsyncTask}s.
 * 
 */
public abstract class BLPCallback {
	/**
	 * Free-form values for this callback, read back by subclasses through getParam.
	 */
	protected final HashMap<String, Object> params = new HashMap<String, Object>();
	
	/**
	 * Called when the connection fails for unknown reason
	 */
	public final void onFailure() {
		// This calls onFailure directly with 0. BLPAsyncTask would treat code 0 as success.
		onFailure(0);
	}

	/**
	 * Called on success
	 */
	public abstract void onSuccess();

	/**
	 * It is called if something goes wrong. This is called automatically after a failure occurs.
	 * 
	 * @param errorCode
	 *            a parse.com error code
	 */
	public abstract void onFailure(int errorCode);
	
	protected Object getParam(String key) {
		return params.get(key);
	}
	
	/**
	 * A repeated key replaces the earlier value. Returns this so calls can be chained.
	 */
	public BLPCallback addParam(String key, Object val) {
		params.put(key, val);
		return this;
	}
}
