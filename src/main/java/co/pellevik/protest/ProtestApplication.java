/*
 * At process start, logs creation, then initializes BLParse with the application context and the
 * Parse keys from Config.
 */
package co.pellevik.protest;

import android.app.Application;

import co.pellevik.parse.BLParse;

public class ProtestApplication extends Application {

    private static final String LOGTAG = "ProtestApplication";

    @Override
    public void onCreate() {
        CustomLog.debug(LOGTAG, CustomLog.ONCREATE);
        super.onCreate();
        BLParse.init(getApplicationContext(), Config.PARSE_APPLICATION_ID, Config.PARSE_REST_KEY);
    }
}
