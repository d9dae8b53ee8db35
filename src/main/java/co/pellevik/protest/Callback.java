/*
 * Base for result callbacks that carry named values in a map for the subclasses' success and
 * failure handlers.
 */
package co.pellevik.protest;

import java.util.HashMap;

public abstract class Callback {

    protected final HashMap<String, Object> params = new HashMap<String, Object>();

    /**
     * Reports a failure with error code 0.
     */
    public final void onFailure() {
        this.onFailure(0);
    }

    protected Object getParam(String key) {
        return params.get(key);
    }

    public Callback addParam(String key, Object val) {
        params.put(key, val);

        return this;
    }

    public abstract void onFailure(int errorCode);

    public abstract void onSuccess();

}
