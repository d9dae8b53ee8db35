/*
 * App-wide constants: the logging switches and log path read by CustomLog, distance, angle, timing
 * and length limits, Parse keys used at startup, preference names and media size caps.
 */
package co.pellevik.protest;

public class Config {

    /**
     * With LOGGING false, CustomLog writes nothing; otherwise LOGGING_TO_FILE sends lines to
     * LOG_FILE_NAME instead of logcat.
     */
    public static final boolean LOGGING = true;
    public static final boolean LOGGING_TO_FILE = true;
    public static final String LOG_FILE_NAME = "sdcard/protestlog.txt";

    /**
     * Max distance between current user and a protest.
     */
    public static final double MAX_DISTANCE_TO_PROTEST = 3.5;
    /**
     * Max angle difference in degrees
     */
    public static final double CAMERA_ANGLE_MARGIN = 5;
    /**
     * Time in millisec
     */
    public static final long TIME_TO_UPDATE_LOCATION = 10 * 1000;
    /**
     * Distance in meters
     */
    public static final float DISTANCE_TO_UPDATE_PROTEST = 1000;
    /**
     * Time in millisec
     */
    public static final long RECORDING_TIME = 6 * 1000;
    /**
     * Minimal slogan length
     */
    public static final int MIN_SLOGAN_LENGTH = 5;

    /**
     * ProtestApplication hands both keys to BLParse.init when the process starts.
     */
    public static final String PARSE_APPLICATION_ID = "YOUR_PARSE_APPLICATION_ID";
    public static final String PARSE_REST_KEY = "YOUR_PARSE_REST_API_KEY";

    /**
     * Length limits come in min/max pairs for login, password and email.
     */
    public static final int LOGIN_LENGTH_MIN = 6;
    public static final int LOGIN_LENGTH_MAX = 15;

    public static final int PASSWORD_LENGTH_MIN = 6;
    public static final int PASSWORD_LENGTH_MAX = 16;

    public static final int EMAIL_LENGTH_MIN = 5;
    public static final int EMAIL_LENGTH_MAX = 50;

    public static final String PREFERENCES = "preferences";
    public static final String PREFERENCES_SESSION_TOKEN = "parse_session_token";

    public static final String RECORDED_PROTEST_STD_NAME = "mrp000000000001";

    public static final int MAX_PROTESTS_COUNT = 40;

    /**
     * 15*1024*1024 is 15,728,640 bytes; the video cap below, 20*1024*1024, is 20,971,520 bytes.
     */
    public static final long MAX_IMAGES_SIZE = 15*1024*1024; //B
    public static final long MAX_VIDEOS_SIZE = 20*1024*1024; //B
}
